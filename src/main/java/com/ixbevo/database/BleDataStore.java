/*
 * Stores sensor readings in the bledata table and serves them back: inserts, history marking and
 * pruning are queued as DbTasks on the store's executor, while queryRecentData reads synchronously
 * on the caller's thread. A reading's otherone column serves as its uploaded mark, left null on
 * insert and set to 1 by markAsHistory. Both stores obtain the same DbOpenHelper, so they share
 * one database file.
 */
package com.ixbevo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import com.ixbevo.data.BleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BleDataStore extends BaseDbControl {

    private static final String TAG = "BleControl";
    private static final boolean LOG_ENABLED = true;

    private static BleDataStore instance;

    protected BleDataStore(Context cxt, SQLiteOpenHelper helper) {
        super(cxt, helper);
    }

    /**
     * Keeps the application context rather than the caller's, so the store does not hold an
     * Activity alive; once built, later calls ignore their argument.
     */
    public static synchronized BleDataStore getInstance(Context cxt) {
        if (instance == null) {
            if (LOG_ENABLED) {
                Log.d(TAG, "BleControl getInstance is null");
            }
            cxt = cxt.getApplicationContext();
            SQLiteOpenHelper helper = BaseDbControl.DbOpenHelper.getInstance(cxt, DB_NAME, DB_VERSION);
            instance = new BleDataStore(cxt, helper);
        }
        return instance;
    }

    /**
     * Enum names are used as the SQL column names, so renaming a constant changes the column every
     * query and insert looks for.
     */
    public enum BleDataColumn {
        _id, temp, humdity, pressure, uvi, lat, lng, location, time, otherone, othertwo;
        static final String TABLE_NAME = "bledata";
    }

    /**
     * insert data
     *
     * @param data
     */
    public void insertData(BleData data) {
        if (data != null) {
            execute(new InsertBleDataTask(this, data));
        }
    }

    /**
     * insert history bleData
     *
     * @param dataList ArrayList<BleData>
     */
    public void insertDataList(ArrayList<BleData> dataList) {
        if (dataList != null) {
            Log.v(TAG, "insert datas:" + dataList.size());
            // The list is not copied; the task reads it later on the executor thread, so changes
            // made to it after this call may be seen by the insert. All rows go in one
            // transaction, all or none.
            execute(new InsertBleListTask(this, dataList));
        }
    }

    /**
     * query the BleData of the last ten days, ordered by time
     *
     * @return The BleData list
     */
    public ArrayList<BleData> queryRecentData() {
        ArrayList<BleData> weathers = new ArrayList<BleData>();
        String[] colums = new String[]{BleDataColumn._id.name(), BleDataColumn.temp.name(), BleDataColumn.humdity.name(), BleDataColumn.pressure.name(),
                BleDataColumn.uvi.name(), BleDataColumn.time.name() , BleDataColumn.otherone.name()};
        long stratTime = System.currentTimeMillis();
        // 10 * 24 * 60 * 60 * 1000 is 864,000,000 ms, which fits in an int, so with now at
        // 1,000,000,000,000 the cutoff is 999,136,000,000.
        long beginTime = stratTime - (10* 24 * 60 * 60 * 1000);
        Log.e(TAG,"strat:"+stratTime);
        Log.e(TAG,"begin:"+beginTime);
        SQLiteDatabase db = helper.getReadableDatabase();
        HashSet<String> dataSet = new HashSet<String>();
        HashMap<String, Integer> dayCount = new HashMap<String, Integer>();
        // Keeps rows strictly newer than the cutoff, oldest first; the bound string is compared
        // numerically against the NUMERIC-affinity time column.
        Cursor cs = db.query(BleDataColumn.TABLE_NAME, colums, BleDataColumn.time+" >? ", new String[]{""+beginTime}, null, null, BleDataColumn.time.name());
        if (cs != null) {
            if (cs.moveToFirst()) {
                do {
                    BleData record = new BleData();
                    record.setId(cs.getInt(cs.getColumnIndex(BleDataColumn._id.name())));
                    record.setHumidity(cs.getString(cs.getColumnIndex(BleDataColumn.humdity.name())));
                    record.setTime(cs.getLong(cs.getColumnIndex(BleDataColumn.time.name())));
                    record.setTemp(cs.getString(cs.getColumnIndex(BleDataColumn.temp.name())));
                    record.setPressure(cs.getString(cs.getColumnIndex(BleDataColumn.pressure.name())));
                    record.setUvi(cs.getString(cs.getColumnIndex(BleDataColumn.uvi.name())));
                    // otherone holds the mark written by MarkBleHistoryTask; rows never marked
                    // read back as null.
                    record.setUploaded(cs.getString(cs.getColumnIndex(BleDataColumn.otherone.name())));
                    weathers.add(record);
                    // The per-day counts, keyed by local yyyy-MM-dd date, feed only the log output
                    // below and do not change the returned list.
                    String day = DateFormat.format("yyyy-MM-dd", record.getTime()).toString();
                    dataSet.add(day);
                    if (dayCount.get(day) != null) {
                        int count = dayCount.get(day);
                        dayCount.remove(day);
                        dayCount.put(day, ++count);
                    } else {
                        dayCount.put(day, Integer.valueOf("1"));
                    }
                } while (cs.moveToNext());
            } else {
                Log.v(TAG, "read data null");
            }
            cs.close();
        }
        for (String date : dataSet) {
            Log.d(TAG, date);
            Log.i(TAG, "his count:" + dayCount.get(date));
        }
        Log.i(TAG, "his count:" + weathers.size());
        return weathers;
    }

    /**
     * Queued like the inserts, so it runs after any insert submitted earlier through this store.
     */
    public void markAsHistory(List<BleData> list) {
        Log.i(TAG, "updateHisData");
        execute(new MarkBleHistoryTask(this, list));
    }

    /**
     * delete the older BleData
     */
    public void deleteOldData() {
        // Queued asynchronously; DeleteOldBleTask removes rows older than seven days.
        execute(new DeleteOldBleTask(this));
    }
}
