package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client. Its fix comes from the system properties that the
 * run or test sets: baidu.location.latitude, .longitude, .locType (e.g. 161 network, 61 GPS, 167
 * failed), .city, .addr. Once started it hands a fix to its listeners on the main thread at once and
 * then every scan span, until stopped.
 */
public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            BDLocation location = new BDLocation(option.needAddress);
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            // Here any positive scan span repeats; the SDK treats a span under 1000 ms as a
            // request for a single fix.
            if (started && option.scanSpan > 0) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        handler.removeCallbacks(locate);
        handler.post(locate);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }
}
