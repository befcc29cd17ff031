/*
 * Runs a subclass's work inside one SQLite transaction, committing only when doInTransaction
 * returns true; a false return or an exception rolls everything back.
 */
package com.ixbevo.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class DbTask {

    protected abstract boolean doInTransaction(SQLiteDatabase db);

    public void runInTransaction(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            if (doInTransaction(database)) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }
}
