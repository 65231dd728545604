package com.melvizo.tvapp;

/**
 * Delayed step that submits the TrueMoney code once the status check has been shown.
 */
class StatusRetryRunnable implements Runnable {
    final TrueMoneyStatusTask task;

    StatusRetryRunnable(TrueMoneyStatusTask outerThis) {
        this.task = outerThis;
    }

    @Override
    public void run() {
        task.activity.submitTrueMoneyCode(task.code);
    }
}
