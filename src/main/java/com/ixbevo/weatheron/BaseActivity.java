/*
 * Gives every screen event-bus registration tied to its lifecycle, plus toast and network helpers.
 * Subclasses must call super.onCreate and super.onDestroy, or registration and unregistration
 * don't happen. canCheckUpdate pairs checkNetwork with a toast.
 */
package com.ixbevo.weatheron;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixbevo.utils.AppUtils;

/**
 * Base of the app's screens: toasts, the network check, and the event bus, on which every screen
 * is registered from onCreate to onDestroy so its @Subscribe methods get their events.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeatherOn.getEventBus().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so the bus stops delivering to the activity before
        // it tears down.
        WeatherOn.getEventBus().unregister(this);
        super.onDestroy();
    }

    public void showToast(String message) {
        // Null or empty messages show nothing; showMessage does the same with a long toast.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    protected boolean checkNetwork() {
        return AppUtils.isNetworkAvailable(this);
    }

    /**
     * An update check needs the network; without it the user is told so.
     */
    protected boolean canCheckUpdate() {
        if (!checkNetwork()) {
            showToast(getString(R.string.network_not_connected));
            return false;
        }
        return true;
    }
}
