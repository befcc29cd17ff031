/*
 * Handles a tap on one SceneAdapter row by refreshing the stored scenes, resolving the scene at
 * the saved position and passing it to the adapter's callback.
 */
package com.ixbevo.adapter;

import android.view.View;

import com.ixbevo.data.SceneData;

class SceneClickListener implements View.OnClickListener {
    final SceneAdapter adapter;
    final int position;


    SceneClickListener(SceneAdapter sceneAdapter, int position)
    {
        this.adapter = sceneAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        adapter.refresh();
        SceneData scene = null;

        // A position past the end of the list yields null, which syncPosition ignores and the
        // callback receives.
        if (adapter.scenes.size() > position)
            scene = adapter.scenes.get(position);

        adapter.syncPosition(scene);
        adapter.listener.onItemClick(scene, position, adapter.selected);
    }
}
