package com.ixbevo.weatheron;

import android.util.Log;

import com.ixbevo.adapter.SceneAdapter2;
import com.ixbevo.data.SceneData;

class SceneRightClickListener  implements SceneAdapter2.OnItemClickListener {
    final WeatherOnActivity owner;

    SceneRightClickListener(WeatherOnActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(SceneData scene, int position) {
        Log.i("WeatherOnActivity", "onRightClick");
        owner.recordDao.deleteByTitle(scene.getTitle());
        owner.deviceList.removeAllViewsInLayout();

        // Views are removed at once. RefreshViewRunnable rebuilds the list 250 ms later.
        owner.deviceList.postDelayed(new RefreshViewRunnable(this),250);
    }
}
