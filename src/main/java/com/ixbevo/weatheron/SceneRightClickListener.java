/*
 * Swipe-action handler that deletes a scene. It removes the scene from sceneStore by title, clears
 * the list's child views, and schedules a rebuild 250 ms later.
 */
package com.ixbevo.weatheron;

import android.util.Log;

import com.ixbevo.adapter.SwipeSceneAdapter;
import com.ixbevo.data.SceneData;

class SceneRightClickListener  implements SwipeSceneAdapter.OnItemClickListener {
    final WeatherOnActivity owner;

    SceneRightClickListener(WeatherOnActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(SceneData scene, int position) {
        Log.i("WeatherOnActivity", "onRightClick");
        // Deletion is keyed by the scene's title, not by its position in the list.
        owner.sceneStore.deleteByTitle(scene.getTitle());
        owner.sceneList.removeAllViewsInLayout();

        // RefreshViewRunnable invalidates the list and reloads it from the store once the 250 ms
        // delay has passed.
        owner.sceneList.postDelayed(new RefreshViewRunnable(this),250);
    }
}
