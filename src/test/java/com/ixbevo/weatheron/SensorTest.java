/*
 * Each test builds a WeatherSensor at ADDRESS in setUp and binds BluetoothLeService. It then opens
 * LandScapeActivity through startHome, either with the sensor already saved as bound or leaving
 * the binding to BleManActivity. AppTestSupport's idle and idleUntil drive the app's work. Results
 * are read back from the sensor object, the app's preferences, the home's views, Robolectric's
 * latest dialog and toasts, the Otto bus and BleDataStore. Firmware tests also start a CloudHost,
 * whose OTA entry the app fetches after logging in. tearDown takes down the home and the cloud and
 * resets the app's stored state and the OtaFilesController singleton.
 */
package com.ixbevo.weatheron;

import static org.junit.Assert.assertArrayEquals;
import static com.ixbevo.weatheron.AppTestSupport.idle;
import static com.ixbevo.weatheron.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.hosts.CloudHost;
import com.ixbevo.data.BleData;
import com.ixbevo.data2.OtaFilesController;
import com.ixbevo.database.BleDataStore;
import com.ixbevo.hosts.WeatherSensor;
import com.ixbevo.model.HistoryProgressEvent;
import com.ixbevo.sensor.OtaService;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BluetoothLeService;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sensor on the home screen: binding, live readings, history sync, the light and firmware
 * update, with BluetoothLeService bound as the app binds it, against the sensor stand-in (and the
 * cloud stand-in for the firmware).
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    /**
     * The same address goes to the sensor and to the BM_STATE_ADDR preference, and the bind test
     * compares the saved preference with it, so the two must stay equal.
     */
    static final String ADDRESS = "11:22:33:44:55:66";
    Application app;
    WeatherSensor sensor;
    ActivityController<LandScapeActivity> home;
    /**
     * Null unless offerFirmware ran; tearDown stops it only in that case.
     */
    CloudHost cloud;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensor = new WeatherSensor(app, "WeatherOn", ADDRESS, -40, true, 20);
        AppTestSupport.bindLeService(app);
    }

    @After
    public void tearDown() throws Exception {
        // home is used without a null check, so every test must call startHome before it ends.
        home.pause().stop().destroy();
        if (cloud != null) {
            cloud.stop();
        }
        AppTestSupport.clearAppState();
        // Clearing the static instance field through reflection keeps this test's
        // OtaFilesController from being carried into the next test.
        ReflectionHelpers.setStaticField(OtaFilesController.class, "instance", null);
    }

    LandScapeActivity startHome(boolean bound) {
        // With bound true, the name and address are saved before the activity is built, so the
        // home starts as if the sensor had been bound earlier. With false, nothing is saved and
        // the test binds through BleManActivity.
        if (bound) {
            AppUtils.savePreference(app, "BM_STATE_NAME", "WeatherOn");
            AppUtils.savePreference(app, "BM_STATE_ADDR", ADDRESS);
        }
        home = Robolectric.buildActivity(LandScapeActivity.class).setup();
        // Lets the home's queued start-up work run before the activity is handed to the test,
        // which reads the sensor's values off the screen straight away.
        idle(3000);
        return home.get();
    }

    String deviceState() {
        // The home fragment's state line; the bind test compares it with mlog_online and
        // bm_not_bind.
        return home.get().homeFragment.deviceStateText.getText().toString();
    }

    /** The texts of every view with this id: the home's left page and card page each have one. */
    static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<String>();
        if (view.getId() == id) {
            // The cast means every view carrying the id must be a TextView, or the walk throws
            // ClassCastException.
            found.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a plain view ends the loop before any
        // cast. The walk is depth first, so matches come in layout order: progress_temp_value
        // appears on two pages and gives two entries, settings_battery_level_num on one page gives
        // one.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }

    @Test
    public void scanBindAndUnbind() {
        // At -70, weaker than the -40 the sensor was built with, the first search does not reach
        // it.
        sensor.setRssi(-70);
        startHome(false);
        BleManActivity manager = Robolectric.buildActivity(BleManActivity.class).setup().get();
        TextView search = (TextView) manager.findViewById(R.id.bm_search);
        search.performClick();
        // 31 s of idle time carries the scan past its end, so the button falls back to the retry
        // text.
        idle(31000);
        // too weak to be listed: the scan times out
        assertFalse(sensor.isConnected());
        assertEquals(app.getString(R.string.bm_scan_retry), search.getText().toString());

        // Back at -40, one search binds: the sensor connects, the manager closes itself, the
        // address is saved and the home shows online.
        sensor.setRssi(-40);
        search.performClick();
        idle(2000);
        assertTrue(sensor.isConnected());
        assertTrue(manager.isFinishing());
        assertEquals(ADDRESS, AppUtils.getPreference(app, "BM_STATE_ADDR"));
        assertEquals(app.getString(R.string.mlog_online), deviceState());

        // A manager opened while a sensor is bound offers dismissal on the same button. Clicking
        // it disconnects, saves "" as the address and makes the home show the sensor as not bound.
        manager = Robolectric.buildActivity(BleManActivity.class).setup().get();
        search = (TextView) manager.findViewById(R.id.bm_search);
        assertEquals(app.getString(R.string.bm_dimiss_device), search.getText().toString());
        search.performClick();
        idle(1000);
        assertFalse(sensor.isConnected());
        assertEquals("", AppUtils.getPreference(app, "BM_STATE_ADDR"));
        assertEquals(app.getString(R.string.bm_not_bind), deviceState());
    }

    @Test
    public void searchAfterADeniedPermissionAsksForItAgain() {
        // The permission is refused and marked as needing a rationale, so a search must ask for it
        // again instead of connecting. The test reads the request code, 100, of that new request.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        startHome(false);
        BleManActivity manager = Robolectric.buildActivity(BleManActivity.class).setup().get();
        manager.findViewById(R.id.bm_search).performClick();
        idle(2000);
        assertFalse(sensor.isConnected());
        assertEquals(100, shadowOf(manager).getLastRequestedPermission().requestCode);
    }

    @Test
    public void firstBindClearsTheSensorsHistoryThenChecksItsFirmware() {
        // One record, an hour old, is on the sensor before any bind; a first bind must leave the
        // sensor with none.
        sensor.addHistory(3600, 20, 40, 1000, 1);
        AppUtils.savePreference(app, "SP_LOCAL_FILE_VERSION", "0-0-12");
        startHome(false);
        BleManActivity manager = Robolectric.buildActivity(BleManActivity.class).setup().get();
        manager.findViewById(R.id.bm_search).performClick();
        idle(2000);
        assertEquals(0, sensor.historySize());
        // the sensor runs 0-0-10: the update to the stored 0-0-12 is offered
        TextView offer = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.ota_title), offer.getText().toString());
    }

    @Test
    public void liveReadingsInChosenUnits() {
        // "1" in both unit preferences selects Fahrenheit and kPa, as the expected texts show.
        AppUtils.savePreference(app, "SP_UNIT_TEMP", "1");
        AppUtils.savePreference(app, "SP_UNIT_PRESURE", "1");
        // 25.5 °C × 9/5 + 32 = 77.9 °F; 1005.3 hPa ÷ 10 = 100.53, shown as 100.5 kPa; humidity 60
        // is shown as 60.0%.
        sensor.setReadings(25.5, 60, 1005.3, 3.2);
        sensor.setBattery(87);
        View screen = startHome(true).getWindow().getDecorView();
        assertEquals("[77.9°F, 77.9°F]", texts(screen, R.id.progress_temp_value).toString());
        assertEquals("[60.0%, 60.0%]", texts(screen, R.id.progress_hum_value).toString());
        assertEquals("[100.5kpa, 100.5kpa]", texts(screen, R.id.progress_presure_value).toString());
        assertEquals("[3.2, 3.2]", texts(screen, R.id.progress_avi_value).toString());
        // The battery level appears on one page only, so its list has a single entry.
        assertEquals("[87%]", texts(screen, R.id.settings_battery_level_num).toString());
    }

    @Test
    public void olderBarometerReadsPressureButIsNotUpdated() {
        // Replaces setUp's sensor with one built with false as the fourth argument, at the same
        // address.
        sensor = new WeatherSensor(app, "WeatherOn", ADDRESS, -40, false, 20);
        sensor.setReadings(18, 40, 1021.6, 0);
        AppUtils.savePreference(app, "SP_LOCAL_FILE_VERSION", "0-0-12");
        // No pressure unit is saved here, so the value shows in hPa, unchanged from 1021.6.
        View screen = startHome(true).getWindow().getDecorView();
        assertEquals("[1021.6hpa, 1021.6hpa]", texts(screen, R.id.progress_presure_value).toString());
        // a 16-byte calibration (BMP180) keeps the firmware update closed
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Collects every HistoryProgressEvent value in arrival order; the tests read its last entry or
     * wait for a 100 in it.
     */
    public static class ProgressLog {
        final List<Integer> seen = new ArrayList<Integer>();

        @Subscribe
        public void on(HistoryProgressEvent progress) {
            seen.add(progress.getProgress());
        }
    }

    @Test
    public void historySync() throws Exception {
        // Four records, oldest first, from 4 h to 1 h ago at 24 down to 21 degrees. The malformed
        // frame is placed right after the 3 h one, between real frames.
        for (int hours = 4; hours >= 1; hours--) {
            sensor.addHistory(hours * 3600, 20 + hours, 40, 1000, 1);
            if (hours == 3) {
                // a frame without its 0x55 header
                sensor.addHistoryBytes(new byte[]{0x33, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
            }
        }
        sensor.setReadings(20, 40, 1000, 1);
        ProgressLog progress = new ProgressLog();
        // Registered before the home starts, so the first sync's events are seen too.
        WeatherOn.getEventBus().register(progress);
        startHome(true);
        // Only the last event is checked: the sync must end at 100.
        assertEquals(100, (int) progress.seen.get(progress.seen.size() - 1));
        assertTrue(ShadowToast.showedToast("历史数据更新完毕."));
        // the four frames, the last one included, and the reading the home stored on connecting
        assertEquals("[4h 24C, 3h 23C, 2h 22C, 1h 21C, 0h 20C]", storedRows());

        // the sensor has given those out: after a reconnect only what it recorded since comes in
        // (the app syncs from 50 bytes on: four frames)
        int[] minutesAgo = {50, 40, 20, 10};
        for (int i = 0; i < 4; i++) {
            // storedRows rounds to whole hours, so records from 50 and 40 minutes ago show as 1h
            // (0.83 and 0.67) and those from 20 and 10 minutes ago as 0h (0.33 and 0.17). Their
            // temperatures run from 31 to 34.
            sensor.addHistory(minutesAgo[i] * 60, 31 + i, 40, 1000, 1);
        }
        // Emptied so that idleUntil waits for the second sync's 100, not the first one's.
        progress.seen.clear();
        // Dropping the link makes the app reconnect and sync again. The earlier rows stay and the
        // four new ones are added to them.
        sensor.dropLink();
        idleUntil(() -> progress.seen.contains(100));
        assertEquals("[4h 24C, 3h 23C, 2h 22C, 1h 21C, 1h 31C, 1h 32C, 0h 33C, 0h 34C, 0h 20C]", storedRows());
    }

    @Test
    public void historySyncSkipsPadding() throws Exception {
        // 0xaa padding before the first frame's header and after the last frame
        sensor.addHistoryBytes((byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa);
        for (int hours = 3; hours >= 1; hours--) {
            sensor.addHistory(hours * 3600, 20 + hours, 40, 1000, 1);
        }
        byte[] padding = new byte[15];
        Arrays.fill(padding, (byte) 0xaa);
        sensor.addHistoryBytes(padding);
        sensor.setReadings(20, 40, 1000, 1);
        startHome(true);
        assertTrue(ShadowToast.showedToast("历史数据更新完毕."));
        // Neither run of 0xaa adds a row: the store holds the three frames plus the reading taken
        // on connecting.
        assertEquals("[3h 23C, 2h 22C, 1h 21C, 0h 20C]", storedRows());
    }

    String storedRows() throws InterruptedException {
        // Waits 300 ms of wall-clock time before reading, without advancing the looper.
        Thread.sleep(300);
        List<String> rows = new ArrayList<String>();
        for (BleData row : BleDataStore.getInstance(app).queryRecentData()) {
            // Ages are measured from the wall clock and rounded, so a record 3600 s old gives 1h.
            // Temperatures are parsed as numbers and rounded to whole degrees.
            long hoursAgo = Math.round((System.currentTimeMillis() - row.getTime()) / 3600000.0);
            rows.add(hoursAgo + "h " + Math.round(Double.parseDouble(row.getTemp())) + "C");
        }
        return rows.toString();
    }

    @Test
    public void pressToLight() {
        View ripple = startHome(true).findViewById(R.id.ripple);
        // The press lands at the ripple's horizontal middle (left edge plus half the width), 10 px
        // down.
        float x = ripple.getLeft() + ripple.getWidth() / 2f;
        ripple.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The light follows the finger: it is on while pressed and off after the release, which
        // leaves the link at 12/12.
        assertTrue(sensor.isLightOn());
        ripple.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        assertFalse(sensor.isLightOn());
        assertEquals("12/12", sensor.getConnInterval());

        // a release after 30 s of the hurried interval puts the link back on the slow one, but
        // not while history is syncing
        BluetoothLeService.connStartTime = System.currentTimeMillis() - 31000;
        // Progress events are posted straight on the bus: 50 puts the app mid-sync and 100 ends
        // the sync.
        WeatherOn.getEventBus().post(new HistoryProgressEvent(50));
        pressAndRelease(ripple, x);
        assertEquals("12/12", sensor.getConnInterval());
        WeatherOn.getEventBus().post(new HistoryProgressEvent(100));
        pressAndRelease(ripple, x);
        assertEquals("368/400", sensor.getConnInterval());
    }

    @Test
    public void refusedWritesDoNotHoldUpTheNextPress() {
        View ripple = startHome(true).findViewById(R.id.ripple);
        float x = ripple.getLeft() + ripple.getWidth() / 2f;
        // One press and release is made while the sensor refuses writes. Once it accepts them
        // again, the very next press must light it, so the refused writes must not be left queued
        // in front of it.
        sensor.setRefusingWrites(true);
        pressAndRelease(ripple, x);
        sensor.setRefusingWrites(false);
        ripple.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        assertTrue(sensor.isLightOn());
    }

    static void pressAndRelease(View ripple, float x) {
        ripple.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        ripple.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        // 500 ms of idle time after the release lets the app's queued work finish before the next
        // step.
        idle(500);
    }

    /** An OTA image: version word (bit 0 set for image B) at bytes 4-5, length in 4-byte words at 6-7. */
    static byte[] image(int version) {
        // 4096 bytes. From index 12 on, each byte holds i*7 cut to a byte; bytes 0 to 11 stay 0
        // apart from 4 and 7.
        byte[] image = new byte[4096];
        for (int i = 12; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        // Only the low byte of the version is written. 24 is even (image A) and 25 is odd (image
        // B).
        image[4] = (byte) version;
        // Byte 7 = 4 with byte 6 = 0 makes the length word 0x0400 = 1024 when read low byte first,
        // and 1024 words × 4 = 4096 bytes, the array's size.
        image[7] = 4;
        return image;
    }

    /** The cloud offers firmware 0-0-12 (image A 24, image B as given); the app logs in to it. */
    void offerFirmware(int imageB) throws Exception {
        cloud = CloudHost.start();
        // The LinkedHashMap keeps Image_A before Image_B, and CloudHost lists the files in that
        // order.
        Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
        images.put("Image_A", image(24));
        images.put("Image_B", image(imageB));
        // CloudHost looks OTA entries up by the request's X-Zc-Sub-Domain header, so only requests
        // carrying "weatheronalpha" see this release.
        cloud.addOta("weatheronalpha", "0-0-12", "fixes", "ota", images);
        cloud.registerAccount("13800000001", "secret", "owner");
        // The router address must be set before the login, so that the login goes to this host;
        // the account and password match the ones registered above.
        AC.setRouterAddress(cloud.routerAddr());
        AC.accountMgr().login("13800000001", "secret", new LoginCallback((WeatherOn) app));
    }

    @Test
    public void storedVersionWithoutItsImagesIsDownloadedAgain() throws Exception {
        // Only the version is stored, with no images, so the app must fetch the images anyway. The
        // wait ends once image B is 4096 bytes and the stored version is still 0-0-12.
        AppUtils.savePreference(app, "SP_LOCAL_FILE_VERSION", "0-0-12");
        offerFirmware(25);
        File imageB = new File(OtaFilesController.getInstance().getImageBPath());
        idleUntil(() -> imageB.length() == 4096 && "0-0-12".equals(AppUtils.getPreference(app, "SP_LOCAL_FILE_VERSION")));
        startHome(true);
        TextView offer = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.ota_title), offer.getText().toString());
    }

    Dialog confirmUpdate() throws Exception {
        // Uses 25, an odd version, so image B carries the new firmware.
        return confirmUpdate(25);
    }

    /**
     * The app downloads the offered firmware after the cloud login; the sensor runs 0-0-10, so the
     * home offers the update: it is confirmed.
     */
    Dialog confirmUpdate(int imageB) throws Exception {
        offerFirmware(imageB);
        // The stored version turns 0-0-12 once the app has fetched the offer; only then does the
        // home start, so its check sees the new version.
        idleUntil(() -> "0-0-12".equals(AppUtils.getPreference(app, "SP_LOCAL_FILE_VERSION")));
        startHome(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // After the click, the latest dialog is the one the update opened; it is returned for the
        // progress and dismissal checks.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firmwareUpdate() throws Exception {
        Dialog progress = confirmUpdate();
        // 25 is image B's version word, so the sensor reports it once the image is in.
        idleUntil(() -> sensor.getVersion() == 25);
        // the writer thread's progress broadcasts, sent before its last block, reach the dialog
        idle(100);
        // The sensor must hold exactly the bytes of image(25).
        assertArrayEquals(image(25), sensor.getFirmware());
        assertEquals(78, ((ProgressBar) progress.findViewById(R.id.ota_process)).getProgress());
        // the app's writer thread ends the transfer; the looper's clock stands still meanwhile, so
        // the sensor's reboot 2 s later can't come first
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                        .anyMatch(sent -> OtaService.actionFinishOta.equals(sent.getAction())); ) {
            Thread.sleep(10);
        }
        idle(3000);
        assertTrue(ShadowToast.showedToast("设备已经重启，升级成功"));
        // The progress dialog must be closed after a successful update.
        assertFalse(progress.isShowing());
    }

    @Test
    public void lostBlockFailsUpdate() throws Exception {
        // Block 100 of the transfer is lost on the sensor side.
        sensor.loseBlock(100);
        Dialog progress = confirmUpdate();
        idleUntil(() -> ShadowToast.showedToast("升级完成，请等待10秒设备重启！"));
        // 11 s of idle time lets the app's wait for a reboot run out.
        idle(11000);
        // The version stays at 20, the value the sensor was built with in setUp.
        assertEquals(20, sensor.getVersion());
        assertTrue(ShadowToast.showedToast("设备没有重启，升级失败”"));
        assertFalse(progress.isShowing());
    }

    @Test
    public void imageOfTheSensorsOwnTypeIsNotSent() throws Exception {
        // the release's image B is built as an A image, the type the sensor runs
        Dialog progress = confirmUpdate(24);
        idleUntil(() -> ShadowToast.showedToast("抱歉，升级过程中出现错误!"));
        assertEquals(20, sensor.getVersion());
        assertFalse(progress.isShowing());
    }

    @Test
    public void syncAfterAFailedUpdateStartsClean() throws Exception {
        for (int hours = 4; hours >= 1; hours--) {
            sensor.addHistory(hours * 3600, 20 + hours, 40, 1000, 1);
        }
        // a frame cut short, left over from the first sync
        sensor.addHistoryBytes(new byte[]{0x55, 1, 2, 3, 4, 5});
        sensor.loseBlock(100);
        confirmUpdate();
        int[] minutesAgo = {50, 40, 20, 10};
        for (int i = 0; i < 4; i++) {
            sensor.addHistory(minutesAgo[i] * 60, 31 + i, 40, 1000, 1);
        }
        // the failed update restarts the history sync
        idleUntil(() -> ShadowToast.showedToast("设备没有重启，升级失败”"));
        // The restarted sync empties the sensor's history. The stored rows are then the same nine
        // as in historySync, with no row for the cut frame.
        idleUntil(() -> sensor.historySize() == 0);
        assertEquals("[4h 24C, 3h 23C, 2h 22C, 1h 21C, 1h 31C, 1h 32C, 0h 33C, 0h 34C, 0h 20C]", storedRows());
    }
}
