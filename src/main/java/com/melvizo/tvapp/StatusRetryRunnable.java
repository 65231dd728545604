/*
 * Runs later on a Handler and submits the task's code through its activity's TrueMoney submit
 * request.
 */
package com.melvizo.tvapp;

class StatusRetryRunnable implements Runnable {
    final TrueMoneyStatusTask task;

    StatusRetryRunnable(TrueMoneyStatusTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.submitTrueMoneyCode(task.code);
    }
}
