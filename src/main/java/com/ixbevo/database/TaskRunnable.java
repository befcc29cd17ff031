/*
 * Runs one DbTask on the executor thread against the writable database, which is opened there
 * rather than on the caller's thread.
 */
package com.ixbevo.database;

class TaskRunnable implements Runnable {

    final BaseDbControl owner;
    final DbTask task;

    TaskRunnable(BaseDbControl owner, DbTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        this.task.runInTransaction(owner.helper.getWritableDatabase());
    }
}
