/*
 * Shared setup for the screen tests. bindLeService makes binding the BLE service reach a real
 * service instance, and idle and idleUntil advance the main looper in 100 ms slices while
 * background threads work. clearAppState resets system properties and static singletons so that
 * the next test's application starts fresh. Tests call bindLeService in setup and clearAppState in
 * teardown.
 */
package com.ixbevo.weatheron;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ixbevo.database.BaseDbControl;
import com.ixbevo.database.BleDataStore;
import com.ixbevo.database.SceneDataStore;
import com.ixbevo.utils.BluetoothLeService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the app's screen tests share: BluetoothLeService bound as the app binds it, the main looper
 * run in steps, and the state that would outlive a test's application cleared.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Makes binding BluetoothLeService reach a real service on a phone with Bluetooth LE, and grants
     * the location permission.
     */
    static void bindLeService(Application app) {
        // Declares the LE feature so a feature check reports it present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Builds a real service through Robolectric and registers its binder for this intent, so a
        // bind with an intent for BluetoothLeService connects to that instance.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        Intent intent = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper for ms, 100 ms at a time. */
    static void idle(int ms) {
        for (int left = ms; left > 0; left -= 100) {
            // The last slice is shorter, so idle(250) runs 100, 100 and then 50 ms. Any positive
            // ms therefore runs exactly that long, while ms of 0 or less runs nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
        }
    }

    /** Runs the main looper while other threads work, until the condition holds (10 s at most). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        idleUntil(condition, 10000);
    }

    static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is wall-clock time. Running out does not throw, so callers must assert the
        // condition themselves afterwards.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle(100);
            // The short sleep gives background threads real time between looper slices.
            Thread.sleep(10);
        }
    }

    /** Clears the location stand-in's fix and the singletons that would outlive a test's application. */
    static void clearAppState() {
        for (String key : new String[] {"latitude", "longitude", "locType", "city", "addr"}) {
            // Clears the system properties under this prefix so that one test's location values
            // never reach the next.
            System.clearProperty("baidu.location." + key);
        }
        // Nulls the static instances so the next test's application builds new ones instead of
        // reusing objects tied to an old application.
        ReflectionHelpers.setStaticField(LandScapeActivity.class, "currentLocation", null);
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "instance", null);
        ReflectionHelpers.setStaticField(BleDataStore.class, "instance", null);
        ReflectionHelpers.setStaticField(SceneDataStore.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseDbControl.DbOpenHelper.class, "instance", null);
    }
}
