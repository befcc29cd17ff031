/*
 * Relays connectivity changes to registered NetEventHandler listeners. addEventHandler adds each
 * listener to a static list and registers a receiver when the first listener arrives. Each
 * connectivity broadcast after the first one a receiver gets starts a 3000 ms local device search.
 * When the search ends, every listener is notified, whether it succeeded or failed.
 */
package com.bradalin.cloudservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ACNetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ACNetworkChangeReceiver";
    /**
     * Per receiver instance. The first connectivity broadcast only sets this flag, so that
     * broadcast starts no search and notifies no one.
     */
    private boolean firstBroadcastSeen = false;
    /**
     * Static and shared by every receiver. Listeners are only ever added, never removed.
     */
    static ArrayList<NetEventHandler> mListeners = new ArrayList<NetEventHandler>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            LogUtil.d(TAG, "onReceive action:" + action);
            if (firstBroadcastSeen) {
                // The list of found devices is ignored; the search only delays the notification
                // until it finishes.
                AC.findLocalDevice(3000, new PayloadCallback<List<ACDeviceFind>>() {
                    @Override
                    public void success(List<ACDeviceFind> object) {
                        for (NetEventHandler listener : mListeners) {
                            listener.onNetChange();
                        }
                    }

                    @Override
                    public void error(ACException error) {
                        for (NetEventHandler listener : mListeners) {
                            listener.onNetChange();
                        }
                    }
                });
            }
            firstBroadcastSeen = true;
        }
    }

    public static void addEventHandler(NetEventHandler listener) {
        mListeners.add(listener);
        IntentFilter mFilter;
        mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only the first listener registers a receiver, which tells every listener; its
        // firstBroadcastSeen starts unset.
        if (mListeners.size() == 1) {
            AC.context.registerReceiver(new ACNetworkChangeReceiver(), mFilter);
        }
    }
}
