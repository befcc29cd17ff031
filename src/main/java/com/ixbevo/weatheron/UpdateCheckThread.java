package com.ixbevo.weatheron;

import android.content.pm.PackageInfo;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.ixbevo.data.UpgradeData;

import java.io.IOException;

/**
 * Runs off the main thread and reaches the UI only through the activity's handler. It sends what 1
 * with the install URL, or what 2 when the app is current and notifyIfLatest is set.
 */
class UpdateCheckThread extends Thread {
    final LandScapeActivity activity;
    final boolean notifyIfLatest;


    UpdateCheckThread(LandScapeActivity activity, boolean notifyIfLatest){
        this.activity = activity;
        this.notifyIfLatest = notifyIfLatest;
    }

    @Override
    public void run() {
        super.run();
        try {
            String appId = "YOUR_FIR_APP_ID";
            String apiToken = "YOUR_FIR_API_TOKEN";
            String url = AppConfig.apiUrl(activity, AppConfig.UPDATE_API, "https://api.fir.im/apps/latest/" + appId + "?api_token=" + apiToken);
            com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(url).build();
            com.squareup.okhttp.Response response = WeatherOn.getHttpClient().newCall(request).execute();
            if(response.isSuccessful()){
                //有结果。
                Gson gson = new Gson();
                UpgradeData upgradeData = gson.fromJson(response.body().string(), UpgradeData.class);
                Log.i("LandScapeActivity", upgradeData.toString());
                Log.i("LandScapeActivity", response.body().string());
                PackageInfo pkg = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                //1，需要更新。
                if(Integer.parseInt(upgradeData.getBuild().trim()) > pkg.versionCode){
                    Log.i("LandScapeActivity", "需要更新.");

                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = upgradeData.getInstallUrlSnake();
                    activity.handler.sendMessage(msg);
                }else{
                    Log.i("LandScapeActivity", "已经是新版本，不需要更新.");
                    // When the app is current, the handler hears about it only if notifyIfLatest
                    // is set; otherwise the check stays silent.
                    if(notifyIfLatest){
                        Message msg = Message.obtain();
                        msg.what = 2;
                        activity.handler.sendMessage(msg);
                    }
                }
            }else{
                //没结果
                Log.i("LandScapeActivity", "not success result:" + response.body().toString());
            }
        }catch (IOException e){
            // Network failures are only logged, and no message reaches the handler.
            Log.i("LandScapeActivity", e.toString());
        }catch (Exception e){
            Log.e("LandScapeActivity", e.toString());
        }
    }
}
