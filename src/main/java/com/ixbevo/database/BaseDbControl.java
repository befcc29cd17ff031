/*
 * Provides the shared base for the database stores: one lazily built SQLiteOpenHelper singleton
 * owns the WeatherOn database and creates both tables when the file is first created, while each
 * store subclass wraps that helper with its own single-thread executor. Stores hand DbTask objects
 * to execute, which wraps them in a TaskRunnable so they run one at a time, each inside a
 * transaction, off the caller's thread. The static context is shared by all stores and holds
 * whatever the most recently constructed store passed in.
 */
package com.ixbevo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Closeable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BaseDbControl implements Closeable {

    public static final String DB_NAME = "WeatherOn.db";
    public static final int DB_VERSION = 1;
    private static final String TAG = "DBControl";
    private static final boolean LOG_ENABLED = true;

    /**
     * Static, so every subclass reads the same context; each constructor overwrites it.
     */
    protected static Context appContext;
    protected final SQLiteOpenHelper helper;
    protected final Executor executor;

    protected BaseDbControl(Context cxt, SQLiteOpenHelper helper) {
        appContext = cxt;
        // One thread per store instance means tasks from the same store run in the order they were
        // submitted and never in parallel with each other.
        executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
        this.helper = helper;
    }

    /**
     * Returns at once; the task runs later on this store's executor thread, so the caller sees
     * neither its result nor its exceptions.
     */
    protected void execute(DbTask task) {
        executor.execute(new TaskRunnable(this, task));
    }

    /**
     * Closes the shared helper, so the other store using the same helper also loses its open
     * database until a later getWritableDatabase or getReadableDatabase call reopens it.
     */
    @Override
    public void close() {
        this.helper.close();
    }

    /**
     * Db open helper
     */
    public final static class DbOpenHelper extends SQLiteOpenHelper {

        private static DbOpenHelper instance = null;
        private Executor executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
        private String dbPath;

        private DbOpenHelper(Context cxt, String dbName, int dbVersion) {
            super(cxt, dbName, null, dbVersion);
        }

        /**
         * Only the first call builds the helper; later calls return that instance and ignore their
         * name and version arguments.
         */
        public static synchronized DbOpenHelper getInstance(Context cxt, String dbName, int dbVersion) {

            if (instance == null) {
                if (LOG_ENABLED) {
                    Log.d(TAG, "mDbOpenHelper");
                }
                instance = new DbOpenHelper(cxt, dbName, dbVersion);
            }
            return instance;
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            dbPath = db.getPath();
        }



        /**
         * SQLiteOpenHelper calls this only when the database file does not yet exist, so changes
         * to the table definitions reach only fresh installs.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (LOG_ENABLED) {
                Log.d(TAG, "onCreate");
            }
            long startTime = System.currentTimeMillis();
            createBleTable(db);
            createSceneTable(db);
            if (LOG_ENABLED) {
                Log.v(TAG, "time cost:" + (System.currentTimeMillis() - startTime));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (LOG_ENABLED) {
                Log.v(TAG, "update");
            }

            // Walks each version step from oldVersion up to newVersion - 1, so a jump from 1 to 3
            // would visit cases 1 and 2 in order; step 1 only logs.
            for (int i = oldVersion; i < newVersion; ++i) {

                switch (i) {
                    case 1:
                        if (LOG_ENABLED) {
                            Log.v(TAG, "upgrade database");
                        }
                        break;
                }
            }
        }
    }

    /**
     * create table
     *
     * @param db SQLiteDatabase need to execute SQL command
     */
    private static void createBleTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(BleDataStore.BleDataColumn.TABLE_NAME);
        sb.append("(");
        // INTEGER PRIMARY KEY makes _id the SQLite rowid, so inserts that leave it out get the
        // next id automatically.
        sb.append("_id INTEGER PRIMARY KEY,");
        sb.append(BleDataStore.BleDataColumn.humdity.name()).append(" TEXT,");
        sb.append(BleDataStore.BleDataColumn.temp.name()).append(" TEXT,");
        sb.append(BleDataStore.BleDataColumn.pressure.name()).append(" TEXT,");

        sb.append(BleDataStore.BleDataColumn.uvi.name()).append(" TEXT,");
        sb.append(BleDataStore.BleDataColumn.location.name()).append(" TEXT,");
        sb.append(BleDataStore.BleDataColumn.lat.name()).append(" TEXT,");
        sb.append(BleDataStore.BleDataColumn.lng.name()).append(" TEXT,");

        // LONG is not a SQLite type name; by SQLite's affinity rules the column gets NUMERIC
        // affinity, so millisecond timestamps are kept as integers and compared numerically.
        sb.append(BleDataStore.BleDataColumn.time.name()).append(" LONG,");
        sb.append(BleDataStore.BleDataColumn.otherone.name()).append(" TEXT,");
        sb.append(BleDataStore.BleDataColumn.othertwo.name()).append(" TEXT");
        sb.append(")");
        db.execSQL(sb.toString());

    }

    /**
     * create table
     *
     * @param db SQLiteDatabase need to execute SQL command
     */
    private static void createSceneTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(SceneDataStore.SceneDataColumn.TABLE_NAME);
        sb.append("(");
        sb.append("_id INTEGER PRIMARY KEY,");
        sb.append(SceneDataStore.SceneDataColumn.title.name()).append(" TEXT,");
        sb.append(SceneDataStore.SceneDataColumn.desc.name()).append(" TEXT,");
        sb.append(SceneDataStore.SceneDataColumn.resid.name()).append(" LONG,");
        sb.append(SceneDataStore.SceneDataColumn.pos.name()).append(" INTEGER");
        sb.append(")");
        db.execSQL(sb.toString());
    }
}
