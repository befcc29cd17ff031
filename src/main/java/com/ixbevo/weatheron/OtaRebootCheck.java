package com.ixbevo.weatheron;

class OtaRebootCheck implements Runnable {
    final LandScapeActivity activity;

    OtaRebootCheck(LandScapeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.upgradeProgressDialog.dismiss();
        // deviceDisconnected is set only by a GATT disconnect. Without one the device did not
        // reboot: the upgrade failed.
        if (!activity.deviceDisconnected) {
            activity.showToast("设备没有重启，升级失败”");
            if (activity.bleService !=null) {
                activity.bleService.handleOtaFailed();
            }
        }
        activity.deviceDisconnected = false;
    }
}
