/*
 * On a connectivity broadcast, retries HomeFragment's air quality lookup for the last known
 * location if the shown value is empty or the "-" placeholder. A value that failed to load can
 * then fill in once the network changes. Any error is logged.
 */
package com.ixbevo.weatheron;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

class NetworkChangeReceiver extends BroadcastReceiver {

    final HomeFragment homeFragment;

    NetworkChangeReceiver(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This action is sent on any connectivity change, loss as well as gain, so the retry runs
        // in both cases.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            try {
                Log.i("HomeFragment", "net connected.");
                String airValue = homeFragment.airValue.getText().toString();
                if (TextUtils.isEmpty(airValue) || "-".equals(airValue)) {
                    homeFragment.updateLocAqi(homeFragment.lastLocation);
                }
            } catch (Exception e) {
                Log.e("HomeFragment", e.toString());
            }
        }
    }
}
