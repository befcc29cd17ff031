/*
 * Checks WeatherOnActivity, with MonitorFragment's hourly chart and the scene list, and also
 * BleManagerActivity. The tests run against a WeatherSensor at ADDRESS, a WeatherApiHost serving
 * forecasts and AQI, and fixed baidu.location.* properties. startHome(true) saves the sensor's
 * name and address as the bound device before building the activity; startHome(false) leaves no
 * device bound. The chart is driven by drawing it or by touch events, and its private state is
 * read through ReflectionHelpers. tearDown nulls two static fields so that no location object
 * outlives this test's application.
 */
package com.ixbevo.weatheron;

import static com.ixbevo.weatheron.AppTestSupport.idle;
import static com.ixbevo.weatheron.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.data.BleData;
import com.ixbevo.data.ForecastData;
import com.ixbevo.data.SceneData;
import com.ixbevo.database.BleDataStore;
import com.ixbevo.database.SceneDataStore;
import com.ixbevo.hosts.WeatherApiHost;
import com.ixbevo.hosts.WeatherSensor;
import com.ixbevo.location.LocationObserver;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BluetoothLeService;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The older home screen (WeatherOnActivity with its MonitorFragment chart and scene list),
 * and BleManagerActivity, each started by an intent, against the sensor, location
 * and weather API stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderHomeTest {
    /**
     * The sensor advertises at this address, and startHome(true) saves it as the bound address.
     * This is what lets the activity find the sensor and connect.
     */
    static final String ADDRESS = "11:22:33:44:55:66";
    Application app;
    WeatherApiHost api;
    WeatherSensor sensor;
    ActivityController<WeatherOnActivity> home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = new WeatherApiHost();
        // Only the weather API preference is redirected. The screens here take their forecasts and
        // AQI from this host.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppConfig.WEATHER_API, api.url()).commit();
        // Its name matches the BM_STATE_NAME that startHome(true) saves.
        sensor = new WeatherSensor(app, "WeatherOn", ADDRESS, -40, true, 20);
        AppTestSupport.bindLeService(app);
        System.setProperty("baidu.location.longitude", "116.30");
        System.setProperty("baidu.location.latitude", "39.96");
        System.setProperty("baidu.location.locType", "161");
        System.setProperty("baidu.location.city", "北京市");
        System.setProperty("baidu.location.addr", "北京市海淀区中关村大街");
    }

    @After
    public void tearDown() {
        if (home != null) {
            home.pause().stop().destroy();
        }
        api.stop();
        // singletons that would outlive this test's application
        ReflectionHelpers.setStaticField(WeatherOnActivity.class, "location", null);
        ReflectionHelpers.setStaticField(LocationObserver.class, "instance", null);
        AppTestSupport.clearAppState();
    }

    String text(int id) {
        return ((TextView) home.get().findViewById(id)).getText().toString();
    }

    /** Draws the screen as a screenshot does; the chart's animated moves advance as it is drawn. */
    Bitmap draw() {
        View screen = home.get().getWindow().getDecorView();
        // The bitmap is sized to the decor view, so the screen must already be laid out. With a
        // zero width or height, createBitmap throws.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        return shot;
    }

    /**
     * The temperature is stored as the string form of the double, for example 21.5 becomes "21.5".
     * Humidity, pressure and UV are fixed for every reading.
     */
    static BleData reading(long time, double celsius) {
        BleData data = new BleData();
        data.setTime(time);
        data.setTemp("" + celsius);
        data.setHumidity("50");
        data.setPressure("101300");
        data.setUvi("1");
        return data;
    }

    WeatherOnActivity startHome(boolean bound) {
        // Both keys are saved before the activity is built, so it treats the sensor as bound from
        // its first start.
        if (bound) {
            AppUtils.savePreference(app, "BM_STATE_NAME", "WeatherOn");
            AppUtils.savePreference(app, "BM_STATE_ADDR", ADDRESS);
        }
        home = Robolectric.buildActivity(WeatherOnActivity.class, new Intent(app, WeatherOnActivity.class)).setup();
        return home.get();
    }

    @Test
    public void showsTheSensorReadingItsAqiAndHistorySync() throws Exception {
        // The first two values show as 21.5°C and 55.0%.
        sensor.setReadings(21.5, 55, 1008.4, 2);
        // Adds four history records at 4, 3, 2 and 1 hours (hours × 3600). All four must reach the
        // store after the sync.
        for (int hours = 4; hours >= 1; hours--) {
            sensor.addHistory(hours * 3600, 20, 40, 1000, 1);
        }
        final WeatherOnActivity activity = startHome(true);
        // The sensor reading and the API's AQI arrive independently, so the test waits for both.
        idleUntil(() -> text(R.id.home_aqi).contains("68") && text(R.id.home_temp).contains("21.5"));
        assertEquals("温度\n21.5°C", text(R.id.home_temp));
        assertEquals("湿度\n55.0%", text(R.id.home_hum));
        assertEquals("空气质量:  68  良", text(R.id.home_aqi));
        assertEquals("海淀", text(R.id.home_aqiloc));
        assertEquals("北京市", text(R.id.home_location));
        // the sensor's history is synced behind a dialog that closes when it ends
        idleUntil(() -> activity.historyDialog != null && !activity.historyDialog.isShowing());
        assertEquals("历史数据更新完毕.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, BleDataStore.getInstance(app).queryRecentData().size());
    }

    @Test
    public void chartDrawsTheForecastAgainstStoredHistoryAndMovesToThePickedDay() throws Exception {
        // the chart puts its cursor a pixel past the current time, which in an hour's last four
        // minutes (15 px an hour here) is already the next hour: start outside them
        while (Calendar.getInstance().get(Calendar.MINUTE) >= 55) {
            Thread.sleep(1000);
        }
        sensor.setReadings(21.5, 55, 1008.4, 2);
        final BleDataStore store = BleDataStore.getInstance(app);
        long now = System.currentTimeMillis();
        // One reading is stored now at 21.5 and one two days earlier at 18.5. These are the real
        // values expected at today's hour and after the move.
        store.insertData(reading(now, 21.5));
        store.insertData(reading(now - 2 * 24 * 3600000L, 18.5));
        // The inserts may complete asynchronously, so the test waits until both can be queried.
        idleUntil(() -> store.queryRecentData().size() == 2);
        final MonitorFragment chart = startHome(true).monitorFragment;
        // hourDataList stays null until the forecast has arrived.
        idleUntil(() -> chart.hourDataList != null);
        idle(1000);
        // This draw makes the chart finish its move to the current hour.
        draw();
        // ten days of hours, the cursor on today's hour: its forecast beside the stored reading
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // 240 hours is 10 days × 24. With the list starting six days back, today's hour is at
        // index 6 × 24 + hour; for example, at 14:00 it is index 158.
        assertEquals(240, chart.hourStatusView.getHourData().size());
        ForecastData today = chart.hourDataList.get(6 * 24 + hour);
        assertEquals("天气预报\n" + today.getTmp(), text(R.id.monitor_pre));
        assertEquals("WEATHER-ON\n21.5", text(R.id.monitor_real));

        // the date popup lists the days from 3 ahead to 6 back; two days back moves the chart there
        home.get().findViewById(R.id.monitor_history_date).performClick();
        // The popup has 10 rows: 3 days ahead, today, and 6 days back.
        assertEquals(10, chart.datePopup.getListView().getCount());
        // Index 0 is three days ahead and index 3 is today, so index 5 is two days back.
        chart.datePopup.performItemClick(5);
        idle(1000);
        draw();
        assertEquals(chart.dateList.get(5), text(R.id.monitor_history_date));
        // The cursor now sits on the reading stored two days back.
        assertEquals("WEATHER-ON\n18.5", text(R.id.monitor_real));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xhdpi")
    public void uvChartOfAForecastWithoutUvIsAFlatLine() throws Exception {
        // Only the coordinates change, moving to a place whose forecast, by the test's name, has
        // no UV values.
        System.setProperty("baidu.location.longitude", "108.94");
        System.setProperty("baidu.location.latitude", "34.26");
        final MonitorFragment chart = startHome(false).monitorFragment;
        idleUntil(() -> chart.hourDataList != null);
        // Switches the chart to show UV.
        home.get().findViewById(R.id.status_uvi).performClick();
        // Waits until the private pointIndex field is non-null before reading the points.
        idleUntil(() -> ReflectionHelpers.getField(chart.hourStatusView, "pointIndex") != null);
        SparseIntArray points = ReflectionHelpers.getField(chart.hourStatusView, "pointIndex");
        // all 240 hours at UV 0: one flat line at the chart's foot (80 px up), not at the view's top
        assertTrue(points.size() > 0);
        for (int i = 0; i < points.size(); i++) {
            // valueAt gives the y pixel of each point. Each must be 80 px above the bottom, not 0.
            assertEquals(chart.hourStatusView.getHeight() - 80, points.valueAt(i));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartDraggedToItsFirstHourDrawsTheAxisToTheRightEdge() throws Exception {
        final MonitorFragment chart = startHome(false).monitorFragment;
        idleUntil(() -> chart.hourDataList != null);
        View view = chart.hourStatusView;
        long t = SystemClock.uptimeMillis();
        // The drag goes from x 10 to x 5000 over five seconds, moving far to the right past the
        // chart's first hour.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, 5000, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 5000, 40, 0));
        idle(1000);
        // Only the chart view is drawn here, not the whole screen.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // the axis line (1 px, its upper half in the row above axisY) runs on to the right edge
        int axisY = view.getHeight() - AppUtils.dpToPx(app, 20);
        assertTrue(Color.alpha(shot.getPixel(view.getWidth() - 10, axisY - 1)) > 0);
    }

    static void touch(View view, int action, float x, float y) {
        // Uses a down time of 0 and the current uptime as the event time. recycle returns the
        // event to the pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void scenePopupAddsASceneAndASwipeDeletesOne() throws Exception {
        WeatherOnActivity activity = startHome(true);
        idle(500);
        activity.findViewById(R.id.home_add).performClick();
        idle(100);
        // The scene popup is the application's latest PopupWindow, and its grid lists the scenes
        // that can be added.
        GridView grid = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.scene_grid);
        // The title is read from the adapter before the click, to check which scene was added.
        String title = ((SceneData) grid.getAdapter().getItem(1)).getTitle();
        grid.getChildAt(1).performClick();
        idle(1000);
        ListView list = activity.sceneList;
        // The list and the database must each hold exactly that one scene.
        assertEquals(1, list.getCount());
        assertEquals(title, ((TextView) list.getChildAt(0).findViewById(R.id.scene_title)).getText().toString());
        assertEquals(title, SceneDataStore.getInstance(app).queryAll().get(0).getTitle());

        // a swipe to the left shows the row's delete view, which deletes the scene
        View delete = list.getChildAt(0).findViewById(R.id.right_delete);
        assertEquals(View.GONE, delete.getVisibility());
        float y = list.getChildAt(0).getHeight() / 2f;
        // A leftward drag at half the row's height goes from x 300 through 200 to 60, 240 px in
        // all.
        touch(list, MotionEvent.ACTION_DOWN, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, 200, y);
        touch(list, MotionEvent.ACTION_UP, 60, y);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // the swipe is no tap on the row, which would open the scene popup again
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        delete.performClick();
        idle(500);
        assertEquals(0, list.getCount());
        // Tapping delete removes the scene from the database as well as from the list.
        assertTrue(SceneDataStore.getInstance(app).queryAll().isEmpty());
    }

    @Test
    public void aTappedRowOpensThePopupWithItsOwnSceneNotClickable() throws Exception {
        WeatherOnActivity activity = startHome(true);
        idle(500);
        // Adds the scenes at grid positions 1 and 2 in turn, reopening the popup for each.
        for (int pick : new int[] {1, 2}) {
            activity.findViewById(R.id.home_add).performClick();
            idle(100);
            ((GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.scene_grid)).getChildAt(pick).performClick();
            idle(1000);
        }
        // the scene added last is listed first; a tap on it opens the popup with it chosen
        ListView list = activity.sceneList;
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.scene_title)).getText().toString();
        // performItemClick goes through the list's item click listener, as a tap would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(100);
        GridView grid = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.scene_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            String title = ((TextView) grid.getChildAt(i).findViewById(R.id.scene_title)).getText().toString();
            // The title doubles as the assertion message. A cell may be clickable only if its
            // scene is not the tapped row's.
            assertEquals(title, !title.equals(first), grid.getChildAt(i).isClickable());
        }
    }

    @Test
    public void bleManagerListsTheSensorBindsItOnATapAndSearchesAgain() {
        // the older home's ball, showing "not bound", opens the device manager
        startHome(false).findViewById(R.id.home_mid_ball).performClick();
        // The shadow application records the click's intent instead of starting an activity, and
        // that intent is then used to build the manager.
        Intent opened = shadowOf(app).getNextStartedActivity();
        BleManagerActivity manager = Robolectric.buildActivity(BleManagerActivity.class, opened).setup().get();
        Button search = (Button) manager.findViewById(R.id.bm_search);
        Button research = (Button) manager.findViewById(R.id.bm_research);
        TextView hint = (TextView) manager.findViewById(R.id.bm_hint);
        // The first search finds the sensor. The search button then becomes the bind action, and
        // research becomes visible.
        search.performClick();
        idle(1000);
        assertEquals("成功搜索到设备,点击连接", hint.getText().toString());
        assertEquals(app.getString(R.string.bm_bind), search.getText().toString());
        assertEquals(View.VISIBLE, research.getVisibility());

        // Research starts a new scan at once, showing the scanning hint and hiding search until
        // the sensor is found again.
        research.performClick();
        assertEquals(app.getString(R.string.bm_scanning), hint.getText().toString());
        assertEquals(View.INVISIBLE, search.getVisibility());
        idle(2000);
        assertEquals("成功搜索到设备,点击连接", hint.getText().toString());

        // Search now binds: it connects to the sensor, saves the address as BM_STATE_ADDR, and
        // finishes the manager.
        search.performClick();
        idle(2000);
        assertTrue(sensor.isConnected());
        assertEquals(ADDRESS, AppUtils.getPreference(app, "BM_STATE_ADDR"));
        assertTrue(manager.isFinishing());
    }

    @Test
    public void bleManagerSearchAfterADeniedPermissionAsksForItAgain() {
        // Fine location is denied, with a rationale to be shown, as after an earlier refusal.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        startHome(false);
        BleManagerActivity manager = Robolectric.buildActivity(BleManagerActivity.class).setup().get();
        manager.findViewById(R.id.bm_search).performClick();
        idle(1000);
        // No scan is started. Instead the permission is requested again with request code 100.
        assertFalse(BluetoothLeService.getInstance().isScanning());
        assertEquals(100, shadowOf(manager).getLastRequestedPermission().requestCode);
    }
}
