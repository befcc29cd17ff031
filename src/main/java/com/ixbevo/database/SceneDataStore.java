/*
 * Keeps the SceneData table of titled scenes and their display positions. Lookups, deletes and
 * inserts run synchronously on the caller's thread, while swapData queues a SwapSceneTask on the
 * store's executor. Titles act as the key for existence, deletion and swapping, and new positions
 * come from a counter stored in app preferences under POS_OF_SCENE rather than from the table.
 */
package com.ixbevo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.ixbevo.data.SceneData;
import com.ixbevo.utils.AppUtils;

import java.util.ArrayList;

public class SceneDataStore extends BaseDbControl {

    private static final String TAG = "SceneControl";
    private static final boolean LOG_ENABLED = true;
    private static final String POS_KEY = "POS_OF_SCENE";
    private static SceneDataStore instance;

    protected SceneDataStore(Context cxt, SQLiteOpenHelper helper) {
        super(cxt, helper);
    }

    public static synchronized SceneDataStore getInstance(Context cxt) {
        if (instance == null) {
            if (LOG_ENABLED) {
                Log.d(TAG, "BleControl getInstance is null");
            }
            cxt = cxt.getApplicationContext();
            SQLiteOpenHelper helper = BaseDbControl.DbOpenHelper.getInstance(cxt, DB_NAME, DB_VERSION);
            instance = new SceneDataStore(cxt, helper);
        }
        return instance;
    }

    public enum SceneDataColumn {
        _id, title, desc, resid, pos;
        static final String TABLE_NAME = "SceneData";
    }

    /**
     * Deletes the scenes with the given title.
     *
     * @param title title of the scenes to delete
     */
    public void deleteByTitle(String title) {
        // Runs on the caller's thread and outside any transaction; a null or empty title does
        // nothing, and the title is bound as a parameter rather than pasted into the SQL.
        Log.i(TAG, "name:" + title);
        if (!TextUtils.isEmpty(title)) {
            StringBuilder sql = new StringBuilder();
            sql.append("delete from SceneData");
            sql.append(" where ");
            sql.append(SceneDataColumn.title.name()).append(" = ?");
            helper.getWritableDatabase().execSQL(sql.toString(), new Object[]{title});
        }
    }

    public ArrayList<SceneData> queryAll() {
        ArrayList<SceneData> scenes = new ArrayList<SceneData>();
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String[] colums = new String[]{SceneDataColumn._id.name(), SceneDataColumn.title.name(),
                SceneDataColumn.desc.name(), SceneDataColumn.pos.name()};
        long startTime = System.currentTimeMillis();
        // No ORDER BY is given, so the returned list is not sorted by pos.
        Cursor cs = db.query(SceneDataColumn.TABLE_NAME, colums, null, null, null, null, null);
        if (null != cs) {
            if (cs.moveToFirst()) {
                do {
                    SceneData scene = new SceneData();
                    scene.setId(cs.getInt(cs.getColumnIndex(SceneDataColumn._id.name())));
                    scene.setTitle(cs.getString(cs.getColumnIndex(SceneDataColumn.title.name())));
                    scene.setDesc(cs.getString(cs.getColumnIndex(SceneDataColumn.desc.name())));
                    scene.setPos(cs.getInt(cs.getColumnIndex(SceneDataColumn.pos.name())));
                    // resid is not read from the table; it is rebuilt from the title on each read.
                    scene.setResIdFromName(scene.getTitle());
                    scenes.add(scene);
                    Log.v(TAG, "read SceneData:" + scene.toString());
                } while (cs.moveToNext());
            } else {
                Log.v(TAG, "read data null");
            }
            cs.close();
        }

        Log.e(TAG, "read db banner data cost " + (System.currentTimeMillis() - startTime) + "ms");
        return scenes;
    }

    /**
     * Matches on title only, so two scenes with the same title count as the same scene.
     */
    public boolean exists(SceneData scene) {
        boolean result = false;
        Cursor c = null;
        try {
            SQLiteDatabase db = this.helper.getReadableDatabase();
            StringBuilder sql = new StringBuilder();
            sql.append("select * from SceneData");
            sql.append(" where ");
            sql.append(SceneDataColumn.title.name()).append(" = ?");
            c = db.rawQuery(sql.toString(), new String[]{String.valueOf(scene.getTitle())});
            if (c.getCount() > 0) {
                result =  true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;

    }

    /**
     * When scene is not yet stored it is appended with a new position instead of being swapped;
     * otherwise the swap is queued, so exists is checked now but the positions change later on the
     * executor thread.
     */
    public void swapData(SceneData scene, SceneData targetScene) {
        Log.d(TAG, "swapData:" + scene.toString());
        Log.d(TAG, "swapData:" + targetScene.toString());
        if (!exists(scene)) {
            insertData(scene);
        } else {
            execute(new SwapSceneTask(this, targetScene, scene));
        }
    }

    /**
     * Runs synchronously on the caller's thread; a null scene or one whose title already exists
     * does nothing.
     */
    public void insertData(SceneData scene) {
        if (scene != null && !exists(scene)) {
            Log.i(TAG, "insertData");
            SQLiteDatabase db = helper.getReadableDatabase();
            deleteByTitle(scene.getTitle());
            ContentValues values = new ContentValues();
            values.put(SceneDataColumn.title.name(), scene.getTitle());
            values.put(SceneDataColumn.desc.name(), scene.getDesc());
            values.put(SceneDataColumn.resid.name(), scene.getResId());
            // Position counter: the first insert finds no stored value, writes pos 1 and saves 1;
            // the next reads 1, writes 2 and saves 2. This code only raises the counter, so
            // deleting a scene leaves a gap rather than freeing its position.
            String pos = (AppUtils.getPreference(appContext.getApplicationContext(), POS_KEY));
            if (TextUtils.isEmpty(pos)) {
                // The string 1 becomes the integer 1 through the column's INTEGER affinity.
                values.put(SceneDataColumn.pos.name(), "1");
                AppUtils.savePreference(appContext.getApplicationContext(), POS_KEY, "1");
            } else {
                int i = Integer.parseInt(pos);
                i = i + 1;
                Log.i(TAG, "insert pos:" + i);
                values.put(SceneDataColumn.pos.name(), i);
                AppUtils.savePreference(appContext.getApplicationContext(), POS_KEY, i + "");
            }
            // insertOrThrow throws SQLException if the insert fails, after the counter has already
            // been advanced.
            long insert = db.insertOrThrow(SceneDataColumn.TABLE_NAME, null, values);
            Log.i(TAG, "insert id:" + insert);
        }
    }

}
