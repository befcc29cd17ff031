package com.ixbevo.weatheron;

import android.view.View;
import android.widget.AdapterView;

import com.ixbevo.data.SceneData;
import com.ixbevo.ui.ScenePopupController;

class ItemClickPopupListener implements AdapterView.OnItemClickListener {
    final WeatherOnActivity owner;

    ItemClickPopupListener(WeatherOnActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is created once and reused. Later clicks take the tapped scene, then reload
        // the list from sceneStore as it is shown, sorted.
        if (owner.addMenu == null) {
            owner.addMenu = new ScenePopupController(owner);
            owner.addMenu.setSceneSelectListener(owner);
            owner.addMenu.showWithScene(owner.sceneAdapter.getSceneAt(position), view);
        } else {
            SceneData tapped = owner.sceneAdapter.getSceneAt(position);
            owner.refreshSceneList();
            owner.addMenu.showWithScene(tapped, view);
        }
    }
}
