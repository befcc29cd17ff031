/*
 * Registers an update with two images on the cloud and checks it two ways. The Bluetooth path
 * passes the current version in an ACOTACheckInfo. The Wi-Fi path looks the device's version up by
 * device id, and confirming moves that version to the new one.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAUpgradeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Bluetooth update check as the app makes it, and the Wi-Fi device check and confirm.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaTest extends CloudTestBase {

    @Test
    public void checkAndConfirmUpdates() throws Exception {
        login("13800000007", "pw");
        Map<String, byte[]> images = new LinkedHashMap<>();
        // A LinkedHashMap keeps Image_A before Image_B, which the index-1 check below relies on.
        images.put("Image_A", new byte[]{1, 2, 3});
        images.put("Image_B", new byte[]{4, 5});
        cloud.addOta("weatheronalpha", "1-0-3", "fixes", "ota", images);

        Result<ACOTAUpgradeInfo> ble = new Result<>();
        AC.otaMgr().checkBluetoothUpdate("weatheronalpha", new ACOTACheckInfo("ffffffffffff", "0-0-0"), ble);
        assertEquals("1-0-3", await(ble).value.getNewVersion());
        // The old version is the one sent in the check info.
        assertEquals("0-0-0", ble.value.getOldVersion());
        assertEquals("Image_B", ble.value.getFiles().get(1).getFilename());

        // The device is registered at 1-0-0, below the offered 1-0-3.
        long deviceId = cloud.addDevice("weatheronalpha", 1, "ABCDEF0123456789", "1-0-0");
        Result<ACOTAUpgradeInfo> wifi = new Result<>();
        AC.otaMgr().checkUpdate("weatheronalpha", deviceId, wifi);
        assertEquals("1-0-3", await(wifi).value.getNewVersion());
        Result<Object> confirmed = new Result<>();
        AC.otaMgr().confirmUpdate("weatheronalpha", deviceId, "1-0-3", confirmed);
        await(confirmed);
        Result<ACOTAUpgradeInfo> after = new Result<>();
        AC.otaMgr().checkUpdate("weatheronalpha", deviceId, after);
        // After the confirm, the cloud reports 1-0-3 as the device's current version, so the check
        // returns it as the old version.
        assertEquals("1-0-3", await(after).value.getOldVersion());
    }
}
