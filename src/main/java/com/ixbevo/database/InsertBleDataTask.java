/*
 * Writes one BleData reading as a new bledata row inside the task's transaction.
 */
package com.ixbevo.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixbevo.data.BleData;

class InsertBleDataTask extends DbTask {

    private static final String TAG = "BleControl";

    final BleDataStore owner;
    final BleData data;

    InsertBleDataTask(BleDataStore owner, BleData data) {
        super();
        this.owner = owner;
        this.data = data;
    }

    @Override
    protected boolean doInTransaction(SQLiteDatabase db) {
        // _id and otherone are not set, so SQLite assigns the id and the row starts with a null
        // uploaded mark.
        ContentValues values = new ContentValues();
        values.put(BleDataStore.BleDataColumn.temp.name(), data.getTemp());
        values.put(BleDataStore.BleDataColumn.humdity.name(), data.getHumidity());
        values.put(BleDataStore.BleDataColumn.uvi.name(), data.getUvi());
        values.put(BleDataStore.BleDataColumn.location.name(), data.getLocation());
        values.put(BleDataStore.BleDataColumn.lat.name(), data.getLat());
        values.put(BleDataStore.BleDataColumn.lng.name(), data.getLng());
        values.put(BleDataStore.BleDataColumn.time.name(), data.getTime());
        values.put(BleDataStore.BleDataColumn.pressure.name(), data.getPressure());
        Log.v(TAG, "BleData item:" + data.toString());
        // insertOrThrow raises SQLException instead of returning -1 on a failed insert; the
        // exception passes through runInTransaction, which rolls the row back, and ends this
        // executor run.
        long result = db.insertOrThrow(BleDataStore.BleDataColumn.TABLE_NAME, null, values);
        Log.i(TAG, "insert id:" + result);
        return result > -1L;

    }
}
