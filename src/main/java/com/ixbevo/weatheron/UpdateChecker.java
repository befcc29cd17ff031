package com.ixbevo.weatheron;

import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.ixbevo.data.UpgradeData;

import java.io.IOException;

/**
 * Runs off the main thread and reports a newer build to the activity's handler.
 */
class UpdateChecker extends Thread {

    final WeatherOnActivity activity;

    UpdateChecker(WeatherOnActivity weatherOnActivity) {
        this.activity = weatherOnActivity;
    }

    @Override
    public void run() {
        super.run();
        try {
            com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                    .url(AppConfig.apiUrl(activity, AppConfig.UPDATE_API, "https://api.fir.im/apps/latest/YOUR_FIR_APP_ID?api_token=YOUR_FIR_API_TOKEN")).build();
            com.squareup.okhttp.Response response = WeatherOn.getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                String json = response.body().string();
                Gson gson = new Gson();
                UpgradeData upgradeData = gson.fromJson(json, UpgradeData.class);
                Log.i("WeatherOnActivity", upgradeData.toString());
                Log.i("WeatherOnActivity", response.body().string());
                // The remote build string is trimmed before parsing. A non-numeric value throws
                // NumberFormatException, which the generic catch logs at error level.
                int build = Integer.parseInt(upgradeData.getBuild().trim());
                // The comparison uses the installed package's versionCode, not AppConfig. For
                // example, remote "11" against local 10 triggers an update.
                int local = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                if (build > local) {
                    Log.i("WeatherOnActivity", "需要更新.");
                    Message message = Message.obtain();
                    // what = 1 carries the install URL in obj. The handler must treat what 1 as an
                    // update prompt.
                    message.what = 1;
                    message.obj = upgradeData.getInstallUrlSnake();
                    activity.handler.sendMessage(message);
                } else {
                    Log.i("WeatherOnActivity", "已经是新版本，不需要更新.");
                }
            } else {
                Log.i("WeatherOnActivity", "not success result:" + response.body().toString());
            }
        } catch (IOException e) {
            Log.i("WeatherOnActivity", e.toString());
        } catch (Exception e) {
            Log.e("WeatherOnActivity", e.toString());
        }
    }
}
