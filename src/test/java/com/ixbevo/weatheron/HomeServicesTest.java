/*
 * Checks the home screen's networked features: the location fix with its place and air-quality
 * reading, the map page URL, sharing a screenshot to a chosen target, opening feedback, and the
 * update check. setUp starts a WeatherApiHost and points both the weather and update API
 * preferences at its URL before any activity is built. tearDown ends the home activity, stops the
 * host and clears app state. fix writes the baidu.location.* system properties that decide the
 * next location result, and tests change them between starts or while a home screen is running.
 */
package com.ixbevo.weatheron;

import static com.ixbevo.weatheron.AppTestSupport.idle;
import static com.ixbevo.weatheron.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixbevo.hosts.WeatherApiHost;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.fb.FeedbackActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's outside services: location and AQI, share and feedback, app update check,
 * against the Baidu, Umeng and WeChat stand-ins and the weather/update API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeServicesTest {
    Application app;
    WeatherApiHost api;
    ActivityController<LandScapeActivity> home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = new WeatherApiHost();
        // commit writes synchronously, so both URLs are in place before startHome builds an
        // activity that reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppConfig.WEATHER_API, api.url()).putString(AppConfig.UPDATE_API, api.url()).commit();
        AppTestSupport.bindLeService(app);
    }

    @After
    public void tearDown() {
        if (home != null) {
            home.pause().stop().destroy();
        }
        api.stop();
        AppTestSupport.clearAppState();
    }

    /**
     * The type argument decides whether a fix is shown. In these tests 167 is not shown, while 161
     * and 66 are.
     */
    static void fix(String lon, String lat, int type, String city, String addr) {
        System.setProperty("baidu.location.longitude", lon);
        System.setProperty("baidu.location.latitude", lat);
        System.setProperty("baidu.location.locType", "" + type);
        System.setProperty("baidu.location.city", city);
        System.setProperty("baidu.location.addr", addr);
    }

    LandScapeActivity startHome() {
        home = Robolectric.buildActivity(LandScapeActivity.class).setup();
        idle(500);
        return home.get();
    }

    String text(int id) {
        return ((TextView) home.get().findViewById(id)).getText().toString();
    }

    @Test
    public void locationFixShowsPlaceAndAqiFromTheWeatherApi() throws Exception {
        fix("116.30", "39.96", 167, "北京市", "北京市海淀区中关村大街");
        // The first fix uses type 167, so the title is not set to the city and the address line
        // stays empty.
        final LandScapeActivity activity = startHome();
        // a failed fix is not shown, and the client keeps asking at its scan span
        assertNotEquals("北京市", text(R.id.home_location));
        assertEquals("", text(R.id.home_location_desc));
        // The properties change while the activity is running. After 3000 ms the new fix is on
        // screen, so the client requests fixes repeatedly rather than once.
        fix("116.30", "39.96", 161, "北京市", "北京市海淀区中关村大街");
        idle(3000);
        assertEquals("北京市", text(R.id.home_location));
        assertEquals("北京市海淀区中关村大街", text(R.id.home_location_desc));
        // The air-quality values come back from the API some time after the fix, so the test waits
        // for the value first.
        idleUntil(() -> "68".equals(activity.homeFragment.airValue.getText().toString()));
        assertEquals("68", activity.homeFragment.airValue.getText().toString());
        assertEquals("良", activity.homeFragment.airDesc.getText().toString());
        assertEquals("来自海淀站", activity.homeFragment.airFrom.getText().toString());
        WebView map = (WebView) activity.homeFragment.getView().findViewById(R.id.webview);
        // The map page is loaded from the same host, at /apps/weatheron/index.html.
        assertEquals(api.url() + "/apps/weatheron/index.html", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void aqiUpTo200IsModeratePollution() throws Exception {
        fix("108.94", "34.26", 161, "西安市", "西安市碑林区");
        final LandScapeActivity activity = startHome();
        // For this position the API returns 190. The app shows this as 中度污染, the band that, by the
        // test's name, reaches up to 200.
        idleUntil(() -> "190".equals(activity.homeFragment.airValue.getText().toString()));
        assertEquals("中度污染", activity.homeFragment.airDesc.getText().toString());
    }

    @Test
    public void theHomeThatAsksNowGetsTheFixes() throws Exception {
        // a home made earlier holds the location service first
        startHome();
        home.pause().stop().destroy();
        fix("121.44", "31.19", 66, "上海市", "上海市徐汇区漕溪北路");
        startHome();
        assertEquals("上海市", text(R.id.home_location));
    }

    @Test
    public void shareSendsTheHomeScreenshotToTheChosenTarget() throws Exception {
        LandScapeActivity activity = startHome();
        // Kept so the shared bitmap's size can be compared with this view's size.
        View landParent = activity.findViewById(R.id.land_parent);
        activity.findViewById(R.id.home_share).performClick();
        idle(300);
        // The share button opens a dialog listing the share targets.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.share_sina).performClick();
        List<ShareAction> shared = UMShareAPI.get(app).shared;
        // The last entry in the list is the share just made.
        ShareAction sina = shared.get(shared.size() - 1);
        assertEquals(SHARE_MEDIA.SINA, sina.platform);
        // The shared image has the full width and height of land_parent.
        assertEquals(landParent.getWidth(), sina.media.bitmap.getWidth());
        assertEquals(landParent.getHeight(), sina.media.bitmap.getHeight());

        activity.findViewById(R.id.home_share).performClick();
        idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_wxcircle).performClick();
        // Choosing share_wxcircle sends a SendMessageToWX request with scene WXSceneTimeline.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // The request carries encoded image bytes. Once decoded, they must match the SINA bitmap
        // pixel for pixel, so both targets receive the same screenshot.
        byte[] png = ((WXImageObject) req.message.mediaObject).imageData;
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(image.sameAs(sina.media.bitmap));
        // WeChat answers the app's WXEntryActivity
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(com.ixbevo.weatheron.wxapi.WXEntryActivity.class.getName(), answer.getComponent().getClassName());
    }

    @Test
    public void feedbackOpens() {
        LandScapeActivity activity = startHome();
        // Clearing the queue means only the activity started by the feedback click is seen.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.settings_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateCheckOffersANewerBuildElseSaysLatest() throws Exception {
        // The host offers build 10 for this id, which the start-up check treats as the build
        // already installed.
        api.release("YOUR_FIR_APP_ID", 10);
        LandScapeActivity activity = startHome();
        // the silent check at start says nothing about the same build
        Thread.sleep(500);
        idle(100);
        assertNotEquals("您已经是最新版本!", ShadowToast.getTextOfLatestToast());
        // A check started from the settings button does show that toast for the same build.
        activity.findViewById(R.id.settings_checkupdate).performClick();
        idleUntil(() -> "您已经是最新版本!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("您已经是最新版本!", ShadowToast.getTextOfLatestToast());

        // A release with build 11 makes the next manual check offer an update in an AlertDialog.
        api.release("YOUR_FIR_APP_ID", 11);
        activity.findViewById(R.id.settings_checkupdate).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(app).clearNextStartedActivities();
        // Accepting the offer opens an ACTION_VIEW intent for the install path of that id and
        // build, on the same host.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(api.url() + "/apps/install/YOUR_FIR_APP_ID/11", browser.getDataString());
    }
}
