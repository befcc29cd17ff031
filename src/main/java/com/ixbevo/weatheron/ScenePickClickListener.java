/*
 * Click handler for one row of the scene pick list. Clicking a selected row always posts message 1
 * with the row position and the current selection count. Clicking an unselected row posts the same
 * message only while the limit allows it; otherwise a toast is shown.
 */
package com.ixbevo.weatheron;

import android.view.View;

import com.ixbevo.data.SceneData;

class ScenePickClickListener implements View.OnClickListener {
    final ScenePickActivity.ScenePickAdapter adapter;
    final SceneData item;
    final int position;
    ScenePickClickListener(ScenePickActivity.ScenePickAdapter adapter, SceneData item,int pos)
    {
        this.adapter = adapter;
        this.item = item;
        this.position = pos;
    }
    @Override
    public void onClick(View v) {
        if (item.isSelected()) {
            adapter.sendMessageWithArgs(1, position, adapter.curSelection);
        } else {
            // Selection is allowed only while fewer than size − 3 scenes are selected. With 10
            // scenes, a count of 6 passes because 6 < 7, while a count of 7 shows the toast.
            if (adapter.curSelection < adapter.scenes.size() - 3) {
                adapter.sendMessageWithArgs(1, position, adapter.curSelection);

            } else {
                adapter.activity.showToast("至少保留3个场景!");
            }
        }
    }
}
