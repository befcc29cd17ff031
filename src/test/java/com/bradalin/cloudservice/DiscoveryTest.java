/*
 * Tests AC.findLocalDevice with real WifiDevice instances and a ConnectivityManager shadow that
 * reports Wi-Fi as connected, absent or disconnected. Discovery must return only devices in the
 * configured major domain, keep the result in ACConstant.deviceFinds, and fail with
 * NO_NETWORK_AVAILABLE when Wi-Fi is not connected. A second test registers two NetEventHandlers
 * with ACNetworkChangeReceiver and counts how connectivity broadcasts reach them.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bradalin.common.ACConstant;
import com.bradalin.hosts.WifiDevice;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/**
 * Local discovery of devices on the Wi-Fi network.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends CloudTestBase {

    /**
     * false removes the Wi-Fi NetworkInfo entirely; true installs a connected Wi-Fi NetworkInfo.
     */
    private static void wifiConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void findsDevicesOfItsDomainOnly() throws Exception {
        WifiDevice ours = new WifiDevice(MAJOR_DOMAIN_ID, 9, "WO01020304050607", "code");
        // Same subdomain and bind string but major domain + 1, so it must be left out of the
        // results.
        WifiDevice other = new WifiDevice(MAJOR_DOMAIN_ID + 1, 9, "XX01020304050607", "code");
        ours.start();
        other.start();
        try {
            wifiConnected(true);
            Result<List<ACDeviceFind>> found = new Result<>();
            // Searches for 1000 ms.
            AC.findLocalDevice(1000, found);
            assertEquals(1, await(found).value.size());
            assertEquals("WO01020304050607", found.value.get(0).getPhysicalDeviceId());
            // The callback gets the same list object that ACConstant.deviceFinds holds, not a
            // copy.
            assertSame(found.value, ACConstant.deviceFinds);

            wifiConnected(false);
            Result<List<ACDeviceFind>> offline = new Result<>();
            AC.findLocalDevice(1000, offline);
            assertEquals(ACException.NO_NETWORK_AVAILABLE, offline.code());
            // A failed search also empties that shared list.
            assertTrue(ACConstant.deviceFinds.isEmpty());

            // Wi-Fi that is available but not connected is no connection either.
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            Result<List<ACDeviceFind>> notConnected = new Result<>();
            AC.findLocalDevice(1000, notConnected);
            assertEquals(ACException.NO_NETWORK_AVAILABLE, notConnected.code());
        } finally {
            ours.stop();
            other.stop();
        }
    }

    @Test
    public void networkChangeTellsEachListenerOnce() throws Exception {
        // Wi-Fi starts out absent before the handlers are registered.
        wifiConnected(false);
        // One counter per handler; n keeps each handler's own index, since i keeps changing.
        final int[] told = new int[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            ACNetworkChangeReceiver.addEventHandler(new NetEventHandler() {
                @Override
                public void onNetChange() {
                    told[n]++;
                }
            });
        }
        // The first change after registering is skipped; the second starts the search.
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // idle delivers each broadcast to the receiver before the next one is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each handler was told exactly once across the two broadcasts.
        assertArrayEquals(new int[]{1, 1}, told);
    }
}
