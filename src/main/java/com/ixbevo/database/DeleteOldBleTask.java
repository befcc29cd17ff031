/*
 * Deletes bledata rows whose time is before the same clock time seven calendar days ago in the
 * local time zone, inside one transaction.
 */
package com.ixbevo.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;

class DeleteOldBleTask extends DbTask {

    private static final String TAG = "BleControl";

    final BleDataStore owner;

    DeleteOldBleTask(BleDataStore owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected boolean doInTransaction(SQLiteDatabase db) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -7);
        long beginTime = cal.getTimeInMillis();
        int len = db.delete(BleDataStore.BleDataColumn.TABLE_NAME, BleDataStore.BleDataColumn.time + " < " + beginTime, null);
        Log.i(TAG, "delete his count:" + len);
        // Returns true even when no rows matched, so the transaction always commits.
        return true;
    }
}
