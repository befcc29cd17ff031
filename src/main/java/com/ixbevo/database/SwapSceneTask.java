/*
 * Exchanges the pos values of two scenes, matched by title, within one transaction.
 */
package com.ixbevo.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixbevo.data.SceneData;

class SwapSceneTask extends DbTask {

    private static final String TAG = "SceneControl";

    final SceneDataStore owner;
    final SceneData targetData;
    final SceneData sourceData;

    SwapSceneTask(SceneDataStore owner, SceneData targetData, SceneData sourceData) {
        super();
        this.owner = owner;
        this.targetData = targetData;
        this.sourceData = sourceData;
    }

    @Override
    protected boolean doInTransaction(SQLiteDatabase db) {
        ContentValues sourceValues = new ContentValues();
        // Uses the pos values carried by the two SceneData objects, not the ones in the table; for
        // example source pos 2 and target pos 5 leave the source row at 5 and the target row at 2.
        sourceValues.put(SceneDataStore.SceneDataColumn.pos.name(), targetData.getPos());
        int sourcePos = sourceData.getPos();
        Log.i(TAG, "update rows:" + db.update(SceneDataStore.SceneDataColumn.TABLE_NAME, sourceValues, SceneDataStore.SceneDataColumn.title.name() + "=?", new String[]{sourceData.getTitle() + ""}));
        Log.i(TAG, "update pos1:" + sourcePos);

        ContentValues targetValues = new ContentValues();
        targetValues.put(SceneDataStore.SceneDataColumn.pos.name(), sourcePos);
        Log.i(TAG, "update rows:" + db.update(SceneDataStore.SceneDataColumn.TABLE_NAME, targetValues, SceneDataStore.SceneDataColumn.title.name() + "=?", new String[]{targetData.getTitle() + ""}));
        // A title with no matching row updates nothing, yet the task still commits.
        return true;
    }
}
