/*
 * Sets otherone to 1 on each bledata row whose _id matches an item in the list, all in one
 * transaction.
 */
package com.ixbevo.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ixbevo.data.BleData;

import java.util.List;

class MarkBleHistoryTask extends DbTask {

    final BleDataStore owner;
    final List list;

    MarkBleHistoryTask(BleDataStore owner, List list) {
        super();
        this.owner = owner;
        this.list = list;
    }

    @Override
    protected boolean doInTransaction(SQLiteDatabase db) {
        for (Object obj : list) {
            BleData data = (BleData) obj;
            ContentValues values = new ContentValues();
            values.put(BleDataStore.BleDataColumn.otherone.name(), "1");
            // An id with no matching row updates zero rows without error, and the task still
            // returns true and commits.
            db.update(BleDataStore.BleDataColumn.TABLE_NAME, values, BleDataStore.BleDataColumn._id.name() + "=?",
                            new String[]{data.getId() + ""});
        }
        return true;
    }
}
