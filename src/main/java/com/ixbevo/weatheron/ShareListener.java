package com.ixbevo.weatheron;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Shows a toast on WeatherOnActivity for each share outcome: success, error or cancel. The media
 * and the error details are not shown.
 */
class ShareListener implements UMShareListener {

    final WeatherOnActivity activity;

    ShareListener(WeatherOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(SHARE_MEDIA media) {
        activity.showToast("success");
    }

    @Override
    public void onError(SHARE_MEDIA media, Throwable error) {
        activity.showToast("onError");
    }

    @Override
    public void onCancel(SHARE_MEDIA media) {
        activity.showToast("onCancel");
    }
}
