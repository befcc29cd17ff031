package com.ixbevo.weatheron;

import android.app.Activity;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.ixbevo.utils.AppUtils;

class WeatherOnHandler extends AppUtils.WeakActivityHandler {
    final WeatherOnActivity owner;

    WeatherOnHandler(WeatherOnActivity owner, Activity ownerActivity) {
        super(ownerActivity);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {

        super.handleMessage(msg);

        // Messages are dropped once the referenced activity is gone.
        Activity loadActivity = activityRef.get();
        if (loadActivity == null) {
            return;
        }

        switch (msg.what) {
            case 0: // location loaded
                // Only a BDLocation payload is used: the location is updated, then the forecast is
                // fetched, in that order.
                if (msg.obj != null && msg.obj instanceof BDLocation) {

                    owner.updateLocation((BDLocation) msg.obj);
                    owner.monitorFragment.fetchForecast();
                }
                break;
            case 1: // app update available
                // msg.obj must be non-null. Its trimmed text is the install URL passed to the dialog.
                String downloadUrl = msg.obj.toString().trim();
                owner.showUpgradeDialog(downloadUrl);
                break;
        }
    }
}
