/*
 * Checks that the app goes from its launcher intent, through the splash activity, to the home
 * activity, and then checks the home screen's pager, page dots and location title. It also covers
 * the temperature and pressure unit switches across a restart, one-time seeding of default scenes,
 * and cloud login from saved preferences. Every test that opens the home screen keeps its
 * controller in the shared home field, so tearDown can end that activity before the shared app
 * state is cleared. setUp sets the baidu.location.* system properties, so every home screen here
 * shows the same city.
 */
package com.ixbevo.weatheron;

import static com.ixbevo.weatheron.AppTestSupport.idle;
import static com.ixbevo.weatheron.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.hosts.CloudHost;
import com.bradalin.utils.PreferencesUtils;
import com.ixbevo.database.SceneDataStore;
import com.ixbevo.model.MonitorEvent;
import com.ixbevo.sensor2.MonitorRecord;
import com.ixbevo.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app from its launcher to the home screen: the pages with their dots and title, the unit
 * switches, and the default scenes put in only once.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    Application app;
    /**
     * Set by startHome or by a test that builds the activity itself. It stays null in tests that
     * never open the home screen, which is why tearDown checks it.
     */
    ActivityController<LandScapeActivity> home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.bindLeService(app);
        // These properties decide the fix, so the title on pages 1 and 2 reads this city value.
        System.setProperty("baidu.location.locType", "161");
        System.setProperty("baidu.location.city", "北京市");
    }

    @After
    public void tearDown() {
        if (home != null) {
            // Finishes the activity's lifecycle before clearAppState, so the next test begins
            // without a live home activity.
            home.pause().stop().destroy();
        }
        AppTestSupport.clearAppState();
    }

    LandScapeActivity startHome() {
        home = Robolectric.buildActivity(LandScapeActivity.class).setup();
        // Lets 500 ms of queued start-up work run before a test reads views.
        idle(500);
        return home.get();
    }

    String text(int id) {
        return ((TextView) home.get().findViewById(id)).getText().toString();
    }

    /** Asserts which page dot is the big (selected) one. */
    void assertDot(int selected) {
        // The selected dot is 8 dp wide and the others 6 dp. Converting both to pixels keeps the
        // comparison valid at any screen density.
        int big = AppUtils.dpToPx(app, 8);
        int small = AppUtils.dpToPx(app, 6);
        // Dots are in the order map, left, right, matching pager pages 0, 1 and 2, so selected is
        // a page index.
        int[] dots = {R.id.page_dot_map, R.id.page_dot_left, R.id.page_dot_right};
        for (int i = 0; i < 3; i++) {
            assertEquals("dot " + i, i == selected ? big : small, home.get().findViewById(dots[i]).getLayoutParams().width);
        }
    }

    /** A reading as MonitorService posts it: 20 °C, 45 %, 101300 Pa, UV 3. */
    static void postReading() {
        Parcel p = Parcel.obtain();
        // Eleven doubles and then two ints are written in the order MonitorRecord.CREATOR reads
        // them. The tests assert only on the values named in the Javadoc.
        for (double v : new double[] {20, 20, 45, 101300, 3, 20, 68, 1, 0, 0, 0}) {
            p.writeDouble(v);
        }
        p.writeInt(1700000000);
        p.writeInt(1);
        // Rewinds the parcel so createFromParcel starts reading at the first double instead of
        // past the last int.
        p.setDataPosition(0);
        // The tests read the views straight after this post without idling, so the record reaches
        // the home screen within the post call itself.
        WeatherOn.getEventBus().post(new MonitorEvent(MonitorRecord.CREATOR.createFromParcel(p)));
    }

    @Test
    public void launcherShowsSplashThenHomeWhosePagesSwitchWithDotsAndTitle() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        // At 2400 ms the splash has started nothing. After 200 ms more it has started the home
        // activity, so its delay ends between those two points.
        idle(2400);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        idle(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LandScapeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The home activity is built from the very intent the splash started.
        home = Robolectric.buildActivity(LandScapeActivity.class, next).setup();
        idle(500);
        ViewPager pager = (ViewPager) home.get().findViewById(R.id.pager);
        // The pager opens on page 1, not on the map page.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals("WeatherOn Map", text(R.id.home_location));
        assertDot(0);
        pager.setCurrentItem(1);
        assertEquals("北京市", text(R.id.home_location));
        assertDot(1);
        pager.setCurrentItem(2);
        assertEquals("北京市", text(R.id.home_location));
        assertDot(2);
        // on the map page the share button leads back to the sensor page
        pager.setCurrentItem(0);
        home.get().findViewById(R.id.home_share).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertDot(1);
    }

    @Test
    public void splashLeftByBackOpensNothingLater() {
        ActivityController<IntroActivity> splash = Robolectric.buildActivity(IntroActivity.class).setup();
        // Back is pressed at 1000 ms, inside the splash delay. Destroying the splash and idling
        // 2000 ms more runs past the 2400–2600 ms start point, so a still-pending start would show
        // up here.
        idle(1000);
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        idle(2000);
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void unitSwitchesChangeTheReadingsAndSurviveARestart() {
        LandScapeActivity activity = startHome();
        postReading();
        // 101300 Pa shows as 1013.0hpa (divided by 100).
        assertEquals("20.0°C", text(R.id.progress_temp_value));
        assertEquals("1013.0hpa", text(R.id.progress_presure_value));

        // The switches change only how later readings are shown, so a new reading is posted to see
        // the effect. Afterwards 20 °C shows as 68.0°F (20 × 9/5 + 32) and 101300 Pa as 101.3kpa
        // (divided by 1000).
        activity.findViewById(R.id.settings_temp_switch).performClick();
        activity.findViewById(R.id.settings_presure_switch).performClick();
        postReading();
        assertEquals("68.0°F", text(R.id.progress_temp_value));
        assertEquals("101.3kpa", text(R.id.progress_presure_value));

        // A fresh activity must take both units from saved settings, not from the destroyed
        // instance.
        home.pause().stop().destroy();
        activity = startHome();
        // White text marks the unit label that is currently selected.
        int white = activity.getResources().getColor(R.color.white);
        assertEquals(white, ((TextView) activity.findViewById(R.id.settings_temp_unit_f)).getCurrentTextColor());
        assertEquals(white, ((TextView) activity.findViewById(R.id.settings_pressure_unit_kpa)).getCurrentTextColor());
        postReading();
        assertEquals("68.0°F", text(R.id.progress_temp_value));
        assertEquals("101.3kpa", text(R.id.progress_presure_value));

        // Only the temperature is switched back, and pressure stays in kPa, so the two switches
        // act independently.
        activity.findViewById(R.id.settings_temp_switch).performClick();
        postReading();
        assertEquals("20.0°C", text(R.id.progress_temp_value));
        assertEquals("101.3kpa", text(R.id.progress_presure_value));
    }

    @Test
    public void defaultScenesGoInOnceSoADeletedOneStaysDeleted() {
        startHome();
        // The first start puts in three default scenes.
        assertEquals(3, SceneDataStore.getInstance(app).queryAll().size());
        // After one default scene is deleted, a second start must not add it back. Seeding
        // therefore happens once, not whenever a default scene is missing.
        SceneDataStore.getInstance(app).deleteByTitle("母婴");
        home.pause().stop().destroy();
        startHome();
        assertEquals(2, SceneDataStore.getInstance(app).queryAll().size());
    }

    @Test
    public void cloudLoginUsesTheAccountInTheSettings() throws Exception {
        // no account set: no login
        assertFalse(AC.accountMgr().isLogin());
        // The host is started before the preferences are written so its router address can be
        // saved. The finally block stops it even when an assertion fails.
        CloudHost cloud = CloudHost.start();
        try {
            long id = cloud.registerAccount("13800000002", "pass-2", "home");
            AppUtils.savePreference(app, "AC_ROUTER", cloud.routerAddr());
            AppUtils.savePreference(app, "AC_ACCOUNT", "13800000002");
            AppUtils.savePreference(app, "AC_PASSWORD", "pass-2");
            // Running onCreate again makes the application read the AC_ROUTER, AC_ACCOUNT and
            // AC_PASSWORD values just saved.
            app.onCreate();
            // Login completes asynchronously, so the test waits on the login flag before
            // asserting.
            idleUntil(() -> AC.accountMgr().isLogin());
            assertTrue(AC.accountMgr().isLogin());
            // The id returned by registerAccount must be the one stored under
            // ablecloud_private_userId.
            assertEquals(id, PreferencesUtils.getLong(app, "ablecloud_private_userId", -1L));
        } finally {
            cloud.stop();
        }
    }
}
