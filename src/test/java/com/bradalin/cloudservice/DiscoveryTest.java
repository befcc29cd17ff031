package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
 * S11: local discovery of devices on the Wi-Fi network.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends CloudTestBase {

    private static void wifiConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void findsDevicesOfItsDomainOnly() throws Exception {
        WifiDevice ours = new WifiDevice(MAJOR_DOMAIN_ID, 9, "WO01020304050607", "code");
        WifiDevice other = new WifiDevice(MAJOR_DOMAIN_ID + 1, 9, "XX01020304050607", "code");
        ours.start();
        other.start();
        try {
            wifiConnected(true);
            Result<List<ACDeviceFind>> found = new Result<>();
            AC.findLocalDevice(1000, found);
            assertEquals(1, await(found).value.size());
            assertEquals("WO01020304050607", found.value.get(0).getPhysicalDeviceId());
            assertSame(found.value, ACConstant.deviceFinds);

            wifiConnected(false);
            Result<List<ACDeviceFind>> offline = new Result<>();
            AC.findLocalDevice(1000, offline);
            assertEquals(ACException.NO_NETWORK_AVAILABLE, offline.code());
            assertTrue(ACConstant.deviceFinds.isEmpty());
        } finally {
            ours.stop();
            other.stop();
        }
    }
}
