package com.ixbevo.weatheron;

/**
 * Runs when the OTA wait expires. Failure is reported, and the service told of it, only if no
 * GATT disconnect set deviceDisconnected in the meantime.
 */
class OtaTimeoutTask implements Runnable {

    final WeatherOnActivity activity;

    OtaTimeoutTask(WeatherOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.otaProcessDialog.dismiss();
        if (!activity.deviceDisconnected) {
            activity.showToast("设备没有重启，升级失败”");
            if (activity.bleService != null) {
                activity.bleService.handleOtaFailed();
            }
        }
        // The flag is reset so the next upgrade starts with no disconnect seen.
        activity.deviceDisconnected = false;
    }
}
