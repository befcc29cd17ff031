package com.ixbevo.weatheron;

import android.view.View;
import android.widget.AdapterView;

import com.ixbevo.ui.ScenePopupController;

class ItemClickPopupListener implements AdapterView.OnItemClickListener {
    final WeatherOnActivity owner;

    ItemClickPopupListener(WeatherOnActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is created once and reused. Later clicks reload the adapter from recordDao
        // before getSceneAt, so position is read against fresh data.
        if (owner.addMenu == null) {
            owner.addMenu = new ScenePopupController(owner);
            owner.addMenu.setSceneSelectListener(owner);
            owner.addMenu.showWithScene(owner.deviceAdapter.getSceneAt(position), view);
        } else {
            owner.refreshDeviceList();
            owner.addMenu.showWithScene(owner.deviceAdapter.getSceneAt(position), view);
        }
    }
}
