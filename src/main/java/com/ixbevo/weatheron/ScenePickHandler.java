/*
 * Handler for scene pick messages that holds the activity weakly through its base class. Message
 * 1, posted by ScenePickClickListener, toggles the clicked scene's selected flag, moves the
 * selection count by one and refreshes the adapter.
 */
package com.ixbevo.weatheron;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.ixbevo.utils.AppUtils;

class ScenePickHandler extends AppUtils.WeakActivityHandler {
    final ScenePickActivity activity;

    ScenePickHandler(ScenePickActivity activity, Activity ownerActivity) {
        super(ownerActivity);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        super.handleMessage(msg);

        // Returns early once the weakly held activity has been collected, so no list updates run
        // after it is gone.
        Activity loadActivity = activityRef.get();
        if (loadActivity == null) {
            return;
        }

        switch (msg.what) {
            case 0: // location loaded
                if (msg.obj != null && msg.obj instanceof BDLocation) {

                }
                break;
            case 1: // scene list item clicked
                // arg1 is the row position and arg2 is the adapter's selection count at click
                // time.
                int pos = msg.arg1;
                int curSelection = msg.arg2;
                Log.i("ScenePickListAdapter", "MSG_ITEM_CLICK_SCENEPICKLIST|pos|" + pos + "|curSelection|" + curSelection);
                // Toggles the flag and keeps the count in step. For example, an unselected scene
                // with a count of 5 becomes selected and the count becomes 6.
                if (activity.scenes.get(pos).isSelected()) {
                    activity.scenes.get(pos).setSelected(false);
                    curSelection -= 1;
                } else {
                    activity.scenes.get(pos).setSelected(true);
                    curSelection += 1;
                }
                // resetData receives the recomputed count, so the adapter's curSelection matches
                // the flags before notifyDataSetChanged redraws the rows.
                activity.adapter.resetData(activity.scenes,curSelection);
                activity.adapter.notifyDataSetChanged();
                break;
        }
    }
}
