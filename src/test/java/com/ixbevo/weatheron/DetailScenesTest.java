/*
 * Drives the app's screens under Robolectric. setUp starts a WeatherApiHost, points the app's
 * preference at it, binds the BLE service and sets a location fix; tearDown destroys every
 * controller start() recorded, stops the hosts and clears the statics. Tests store readings in
 * BleDataStore, start the home or detail screen and advance time with idle and idleUntil. They
 * then check fragment fields, the cloud's weather log, DetailFragment log lines, scene titles and
 * the activities started. Only the upload test starts a CloudHost.
 */
package com.ixbevo.weatheron;

import static com.ixbevo.weatheron.AppTestSupport.idle;
import static com.ixbevo.weatheron.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.CloudTestBase;
import com.bradalin.hosts.CloudHost;
import com.bradalin.service.ACUserInfo;
import com.ixbevo.data.BleData;
import com.ixbevo.data.ForecastData;
import com.ixbevo.database.BleDataStore;
import com.ixbevo.hosts.WeatherApiHost;
import com.ixbevo.hosts.WeatherSensor;
import com.ixbevo.model.HistoryDoneEvent;
import com.ixbevo.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Detail charts, upload of stored readings and scenes, from the home screen, against the weather
 * API, cloud and sensor stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScenesTest {
    /**
     * Saved as the paired device address in preferences and given to WeatherSensor.
     */
    static final String ADDRESS = "11:22:33:44:55:66";
    /**
     * One hour in milliseconds.
     */
    static final long HOUR = 3600000L;
    Application app;
    WeatherApiHost api;
    /**
     * Stays null unless a test starts it, which is why tearDown checks for null.
     */
    CloudHost cloud;
    /**
     * Every controller start() created, destroyed in tearDown; a test that destroys one itself
     * must remove it from this list first.
     */
    List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = new WeatherApiHost();
        // commit() writes at once, so the address is in place before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppConfig.WEATHER_API, api.url()).commit();
        AppTestSupport.bindLeService(app);
        HomeServicesTest.fix("116.30", "39.96", 161, "北京市", "北京市海淀区中关村大街");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : started) {
            // Walks the lifecycle down in order so each activity is destroyed properly.
            c.pause().stop().destroy();
        }
        api.stop();
        if (cloud != null) {
            cloud.stop();
        }
        // These DetailFragment statics would otherwise carry one test's results into the next.
        DetailFragment.results.clear();
        DetailFragment.lastData = null;
        AppTestSupport.clearAppState();
    }

    /**
     * Uses a 15 s limit instead of the default 10 s.
     */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        AppTestSupport.idleUntil(condition, 15000);
    }

    <T extends android.app.Activity> T start(ActivityController<T> controller) {
        // setup() takes the activity through create, start and resume; the 3.5 s idle lets
        // startup's delayed work run.
        started.add(controller.setup());
        idle(3500);
        return controller.get();
    }

    static BleData reading(long time, String temp, String hum, String pressure, String uvi) {
        BleData data = new BleData();
        data.setTime(time);
        data.setTemp(temp);
        data.setHumidity(hum);
        data.setPressure(pressure);
        data.setUvi(uvi);
        return data;
    }

    void store(final List<BleData> readings) throws Exception {
        // The size before inserting lets the wait below know when every new reading has landed,
        // since insertion finishes on its own later.
        final int before = BleDataStore.getInstance(app).queryRecentData().size();
        BleDataStore.getInstance(app).insertDataList(new ArrayList<>(readings));
        idleUntil(() -> BleDataStore.getInstance(app).queryRecentData().size() == before + readings.size());
    }

    int unsent() {
        int n = 0;
        for (BleData data : BleDataStore.getInstance(app).queryRecentData()) {
            // A reading whose uploaded value is null has not been sent.
            n += data.getUploaded() == null ? 1 : 0;
        }
        return n;
    }

    DetailFragment openDetail(Intent intent) throws Exception {
        DetailActivity detail = start(Robolectric.buildActivity(DetailActivity.class, intent));
        final DetailFragment fragment = (DetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        // firstSelected is set once the chart has chosen a point.
        idleUntil(() -> fragment.firstSelected != null);
        // it asks for the forecast twice on opening (create and resume): the second answer
        // selects today again, so a test's own choice waits until both are in
        idleUntil(() -> api.forecasts >= 2);
        // Five short rounds of looper work and real sleeps let late replies land before the
        // compute check below.
        for (int i = 0; i < 5; i++) {
            idle(100);
            Thread.sleep(50);
        }
        // Done when no compute thread exists or it has finished.
        idleUntil(() -> fragment.computeThread == null || !fragment.computeThread.isComputing());
        idle(200);
        return fragment;
    }

    static String hour(long time) {
        // Gives the ten-digit hour key that ForecastData times use, ending in the hour of day.
        return DateFormat.format("yyyyMMddHH", time).toString();
    }

    @Test
    public void readingRowsOpenTheirDetailWithForecastAndHourlyHistory() throws Exception {
        long now = System.currentTimeMillis();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        // hourStart is the top of the current hour, so readings at +1 s and +2 s both fall within
        // it.
        long hourStart = c.getTimeInMillis();
        store(java.util.Arrays.asList(reading(hourStart + 1000, "20", "40", "101300", "2"),
                reading(hourStart + 2000, "22", "50", "101500", "4")));
        LandScapeActivity home = start(Robolectric.buildActivity(LandScapeActivity.class));
        // The rows are in show-type order, so index 0 opens temperature.
        int[] rows = {R.id.home_temp_parent, R.id.home_hum_parent, R.id.home_presure_parent, R.id.home_avi_parent};
        Intent temp = null;
        for (int type = 0; type < 4; type++) {
            home.findViewById(rows[type]).performClick();
            idle(100);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(type, intent.getIntExtra(DetailActivity.EXTRA_SHOW_TYPE, -1));
            // Keeps the type-0 intent to open the detail screen with below.
            temp = type == 0 ? intent : temp;
        }

        DetailFragment detail = openDetail(temp);
        // the stand-in's forecast for 海淀: at 09h its daily swing is 0, so the station's means
        String nine = DateFormat.format("yyyyMMdd", now).toString() + "09";
        ForecastData atNine = null;
        // The loop keeps the last point whose time matches nine.
        for (ForecastData f : detail.curveView.getPoints(true)) {
            atNine = nine.equals(f.getTime()) ? f : atNine;
        }
        assertEquals("13.0 45.0 1012.0", atNine.getTmp() + " " + atNine.getRh() + " " + atNine.getP());
        // today's current hour is chosen: its forecast beside the readings stored in it, averaged
        assertEquals(hour(hourStart), detail.firstSelected.getTime());
        ForecastData history = detail.secondSelected;
        // The averages of the two readings: (20+22)/2 = 21.0, (40+50)/2 = 45.0, UV (2+4)/2 = 3,
        // and pressure (101300+101500)/2 = 101400, shown as 1014.0.
        assertEquals(hour(hourStart) + " 21.0 45.0 1014.0 3", history.getTime() + " " + history.getTmp() + " "
                + history.getRh() + " " + history.getP() + " " + history.getUvg());

        // a tap on the day left of today moves the curve to the same hour the day before
        View title = detail.titleView;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap at 30% of the title's width.
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, title.getWidth() * 0.3f, 10, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, title.getWidth() * 0.3f, 10, 0));
        idle(1000);
        assertEquals(hour(hourStart - 24 * HOUR), detail.firstSelected.getTime());
        // Nothing was stored for yesterday's hour, so there is no history point.
        assertNull(detail.secondSelected);
    }

    void login(String account) throws Exception {
        // Registers the account on the current host, then logs in through AC and waits for the
        // reply.
        cloud.registerAccount(account, "pw", "nick");
        CloudTestBase.Result<ACUserInfo> login = new CloudTestBase.Result<>();
        AC.accountMgr().login(account, "pw", login);
        CloudTestBase.await(login);
    }

    List<String> logged(String prefix) {
        List<String> found = new ArrayList<>();
        // Collects the DetailFragment-tagged log messages that start with prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DetailFragment")) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    @Test
    public void storedReadingsGoUpInBatchesOnceAndStayUnsentOnAnError() throws Exception {
        cloud = CloudHost.start();
        // Points AC at this host so that login and uploads reach it.
        AC.setRouterAddress(cloud.routerAddr());
        login("13900000008");
        AppUtils.savePreference(app, "BM_STATE_ADDR", ADDRESS);
        List<BleData> readings = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 450; i++) {
            // 450 readings ten minutes apart going back in time, with temperatures cycling 20 to
            // 24.
            readings.add(reading(now - i * 600000L, "" + (20 + i % 5), "40", "100000", "1"));
        }
        store(readings);
        start(Robolectric.buildActivity(LandScapeActivity.class));
        openDetail(new Intent(app, DetailActivity.class));
        idleUntil(() -> unsent() == 0);
        assertEquals(450, cloud.weatherLog().size());
        // the replies come in any order
        List<String> batches = logged("Has stored");
        // Sorted so the check does not depend on reply order; 200 + 200 + 50 = 450.
        java.util.Collections.sort(batches);
        assertEquals("[Has stored 200 sets of data!, Has stored 200 sets of data!, Has stored 50 sets of data!]",
                batches.toString());

        // a new reading, and a cloud that doesn't know the user: the error leaves it unsent
        store(java.util.Arrays.asList(reading(now + 1000, "25", "40", "100000", "1")));
        cloud.stop();
        cloud = CloudHost.start();
        // AC is pointed at the new host's address.
        AC.setRouterAddress(cloud.routerAddr());
        // Posting HistoryDoneEvent starts another upload pass.
        WeatherOn.getEventBus().post(new HistoryDoneEvent());
        idleUntil(() -> !logged("Send failed").isEmpty());
        // The single unsent reading gives exactly one failure line.
        assertEquals(1, logged("Send failed").size());
        assertEquals(1, unsent());

        // once the cloud accepts it, only that reading goes up
        login("13900000008");
        WeatherOn.getEventBus().post(new HistoryDoneEvent());
        idleUntil(() -> unsent() == 0);
        // The new host's log holds only this reading, so none of the 450 already marked sent went
        // up again.
        assertEquals(1, cloud.weatherLog().size());
        assertEquals("25", cloud.weatherLog().get(0).get("temp"));
    }

    /**
     * Builds each row's view and reads its scene_title, skipping rows that have no title view.
     */
    static List<String> sceneTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.scene_title);
            if (title != null) {
                texts.add(title.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void defaultScenesShowRuleNotesAndPickedScenesReachTheHomeList() throws Exception {
        WeatherSensor sensor = new WeatherSensor(app, "WeatherOn", ADDRESS, -40, true, 20);
        // The readings are in the same order as reading()'s arguments: temperature, humidity,
        // pressure, UV.
        sensor.setReadings(35, 30, 1005, 3);
        AppUtils.savePreference(app, "BM_STATE_NAME", "WeatherOn");
        AppUtils.savePreference(app, "BM_STATE_ADDR", ADDRESS);
        LandScapeActivity home = start(Robolectric.buildActivity(LandScapeActivity.class));
        ListView list = (ListView) home.findViewById(R.id.scene_list);
        // The three default scenes for hot, dry air.
        assertEquals("[空气干燥，注意补水保湿, 温度适宜母婴活动, 气温很高，谨防中暑]", sceneTexts(list).toString());

        // the rules' five scenes: 保湿, 母婴, 中暑, 运动, 紫外线; two defaults out, 运动 in
        ActivityController<ScenePickActivity> pickController = Robolectric.buildActivity(ScenePickActivity.class);
        ScenePickActivity pick = start(pickController);
        // Positions count the five rule scenes from 0, so these clicks toggle 母婴, 中暑, 运动 and 紫外线
        // in turn; the toast after the last click is checked below.
        for (int position : new int[] {1, 2, 3, 4}) {
            pick.adapter.getView(position, null, null).performClick();
            idle(100);
        }
        assertEquals("运动 true", pick.scenes.get(3).getTitle() + " " + pick.scenes.get(3).isSelected());
        // a third pick would leave fewer than 3 unselected
        assertEquals("至少保留3个场景!", ShadowToast.getTextOfLatestToast());
        // Removed from started before it is destroyed here, so tearDown does not destroy it a
        // second time.
        started.remove(pickController);
        pickController.pause().stop().destroy();
        idle(100);
        // The home list now shows only 保湿 and 运动.
        assertEquals("[空气干燥，注意补水保湿, 体感适宜户外运动]", sceneTexts(list).toString());

        // humid heat: the 运动 rule's criterion holds on a later reading
        sensor.setReadings(35, 70, 1005, 3);
        // Six seconds let the home screen take the new reading and re-run the scene rules.
        idle(6000);
        assertEquals("[湿度适宜，无需额外保湿, 体感闷热，不宜户外运动]", sceneTexts(list).toString());
    }

    /** A finger drawn 320 px up the view in 40 px steps. */
    static void dragUp(View view) {
        long t = SystemClock.uptimeMillis();
        // Down at y 200, then eight moves of 40 px each 20 ms apart, ending at 200 - 320 = -120,
        // where the finger lifts.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 200 - 40 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, -120, 0));
        idle(600);
    }

    @Test
    public void sceneListScrolledToItsEndPicksNoSceneButAPullPastItDoes() {
        LandScapeActivity home = start(Robolectric.buildActivity(LandScapeActivity.class));
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        idle(100);
        // Clears earlier starts so the checks below see only intents caused by the drags.
        shadowOf(home).clearNextStartedActivities();
        View list = home.findViewById(R.id.scene_list);
        // the first drag scrolls the three scenes to the list's end and pulls only a little past it
        dragUp(list);
        assertNull(shadowOf(home).getNextStartedActivity());
        dragUp(list);
        assertEquals(ScenePickActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** A 100 ms fling on a view from x0 to x1. */
    static void fling(View view, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        // Down, a midpoint move at 50 ms, and the lift at 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, 200, 0));
        idle(100);
    }

    @Test
    public void rightwardFlingOnTheMapPageOpensTheMapScreen() {
        LandScapeActivity home = start(Robolectric.buildActivity(LandScapeActivity.class));
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
        idle(100);
        shadowOf(home).clearNextStartedActivities();
        // the pager leaves the map page's touches to its web view (Robolectric's has no size, so
        // the touches go to it directly)
        View map = home.findViewById(R.id.webview);
        // The density turns dp into pixels, so the distances are the same on any screen.
        float dp = app.getResources().getDisplayMetrics().density;
        fling(map, 60 * dp, 160 * dp);
        fling(map, 250 * dp, 60 * dp);
        // A 100 dp rightward fling and a leftward fling start nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A 140 dp rightward fling opens WebActivity.
        fling(map, 60 * dp, 200 * dp);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = start(Robolectric.buildActivity(WebActivity.class, intent));
        android.webkit.WebView page = (android.webkit.WebView) web.findViewById(R.id.webview);
        // The page loads from the weather API host's base URL plus this path.
        assertEquals(api.url() + "/apps/weatheron/index.html", shadowOf(page).getLastLoadedUrl());
        web.findViewById(R.id.header_back).performClick();
        // The back button in the header finishes the activity.
        org.junit.Assert.assertTrue(web.isFinishing());
    }
}
