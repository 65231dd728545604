package com.melvizo.tvapp;

/**
 * Delayed runnable that submits the TrueMoney code after the status check.
 */
class StatusRetryRunnable implements Runnable {
    final TrueMoneyStatusTask task;

    StatusRetryRunnable(TrueMoneyStatusTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.setting.submitTrueMoney(task.code);
    }
}
