/*
 * Writes a list of BleData readings in one transaction, so either every row is stored or none is.
 */
package com.ixbevo.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixbevo.data.BleData;

import java.util.ArrayList;

class InsertBleListTask extends DbTask {

    private static final String TAG = "BleControl";

    final BleDataStore owner;
    final ArrayList list;

    InsertBleListTask(BleDataStore owner, ArrayList list) {
        super();
        this.owner = owner;
        this.list = list;
    }

    @Override
    protected boolean doInTransaction(SQLiteDatabase db) {
        boolean result = true;
        // The raw list is cast element by element; an element that is not a BleData throws
        // ClassCastException and rolls back the rows already inserted. An empty list inserts
        // nothing and still commits.
        for (Object obj : list) {
            BleData data = (BleData) obj;
            ContentValues values = new ContentValues();
            values.put(BleDataStore.BleDataColumn.temp.name(), data.getTemp());
            values.put(BleDataStore.BleDataColumn.humdity.name(), data.getHumidity());
            values.put(BleDataStore.BleDataColumn.uvi.name(), data.getUvi());
            values.put(BleDataStore.BleDataColumn.location.name(), data.getLocation());
            values.put(BleDataStore.BleDataColumn.lat.name(), data.getLat());
            values.put(BleDataStore.BleDataColumn.lng.name(), data.getLng());
            values.put(BleDataStore.BleDataColumn.time.name(), data.getTime());
            values.put(BleDataStore.BleDataColumn.pressure.name(), data.getPressure());
            long insertResult = db.insertOrThrow(BleDataStore.BleDataColumn.TABLE_NAME, null, values);
            Log.i(TAG, "insert id:" + insertResult);
            // Stops at the first failed row; returning false then leaves the whole batch
            // uncommitted.
            result = insertResult > -1L;
            if (!result) {
                break;
            }
        }
        return result;
    }
}
