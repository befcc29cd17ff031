/*
 * Static helpers: string preferences in the default SharedPreferences, byte and unit conversions,
 * a network check, WeChat image sharing, and ACMsg messages for the cloud log built from
 * MonitorRecord and BleData readings. The helpers keep no state of their own; anything stateful
 * lives in the preferences, in a WeChat API object made per call, or in WeatherOn.
 * WeakActivityHandler gives handlers a weak link back to their activity.
 */
package com.ixbevo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.ixbevo.data.BleData;
import com.ixbevo.sensor2.ByteUtils;
import com.ixbevo.sensor2.MonitorRecord;
import com.ixbevo.weatheron.R;
import com.ixbevo.weatheron.WeatherOn;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers shared by the screens, the sensor services and the stores. All preferences live
 * in the app's default preferences file.
 */
public class AppUtils {
    /**
     * Preference key under which saveServerTimeDelta keeps its value.
     */
    private static final String SERVER_TIME_DELTA = "SERVER_TIME_DELTA";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Returns "" when the key is unset, so callers can chain string calls on the result.
     */
    public static String getPreference(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void savePreference(Context context, String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getPreference already sees the value.
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The server clock minus the local clock, in milliseconds.
     */
    public static void saveServerTimeDelta(Context context, long delta) {
        // Kept as a decimal string, so a reader must parse it back to a long; a negative delta
        // means the local clock is ahead.
        savePreference(context, SERVER_TIME_DELTA, String.valueOf(delta));
    }

    /**
     * Colon-separated hex, e.g. "0A:FF"; "" for null.
     */
    public static String bytesToHex(byte[] values) {
        return values == null ? "" : ByteUtils.toColonHex(values, values.length);
    }

    /**
     * Keeps the printable ASCII characters (space through '~') of the bytes.
     */
    public static String filterPrintable(byte[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (byte b : values) {
                // Bytes are signed, so 0x80 to 0xFF are negative and are dropped along with the
                // control bytes; {0x41, 0x0A, 0x42} gives "AB".
                if (b >= 0x20 && b < 0x7F) {
                    sb.append((char) b);
                }
            }
        }
        return sb.toString();
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive sizes: 10 dp at
        // density 2.75 is 27.5, which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void openBrowser(Context context, String url) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context should be an Activity. If no app
        // handles the URL, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 24-hour time, e.g. 9, 5 gives "09:05".
     */
    public static String formatHourMinute(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * The icon of a scene by its title; 0 for an unknown title.
     */
    public static int getSceneIconRes(String title) {
        // Titles must match exactly. Both icon methods list the same titles, and a title added to
        // one needs adding to the other.
        if ("母婴".equals(title)) return R.drawable.scene_my;
        if ("运动".equals(title)) return R.drawable.scene_sport;
        if ("紫外线".equals(title)) return R.drawable.scene_zwx;
        if ("保湿".equals(title)) return R.drawable.scene_bs;
        if ("中暑".equals(title)) return R.drawable.scene_zs;
        return 0;
    }

    /**
     * The greyed icon of a scene by its title; 0 for an unknown title.
     */
    public static int getSceneDisabledIconRes(String title) {
        if ("母婴".equals(title)) return R.drawable.scene_my_disable;
        if ("运动".equals(title)) return R.drawable.scene_sport_disable;
        if ("紫外线".equals(title)) return R.drawable.scene_zwx_disable;
        if ("保湿".equals(title)) return R.drawable.scene_bs_disable;
        if ("中暑".equals(title)) return R.drawable.scene_zs_disable;
        return 0;
    }

    /**
     * Shares the bitmap through WeChat, to the timeline or to a chat.
     */
    public static void shareImageToWeChat(Context context, Bitmap bitmap, String description, boolean timeline) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = new WXImageObject(bitmap);
        msg.description = description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time stamp gives each request its own transaction, so WeChat's replies can be
        // matched to their requests.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        // true posts to the WeChat timeline, false sends to a single chat session.
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // A new API object is made for each share, so nothing is kept between calls.
        WXAPIFactory.createWXAPI(context, WX_APP_ID).sendReq(req);
    }

    /**
     * Tells the cloud service "WeatherLog" that the device is active, with its latest reading and
     * where it is.
     */
    public static void sendWeatherLog(MonitorRecord record, String deviceId, double lon, double lat) {
        ACMsg msg = new ACMsg();
        // The message name selects the action. The record's four readings go under the same keys
        // that storeCachedArray uses for each item.
        msg.setName("updateLastActive");
        msg.put("deviceId", deviceId);
        msg.put("lon", lon);
        msg.put("lat", lat);
        msg.put("temp", record.getTemperature());
        msg.put("humidity", record.getHumidity());
        msg.put("pressure", record.getPressure());
        msg.put("uvi", record.getUvIndex());
        WeatherOn.sendWeatherLog(msg);
    }

    /**
     * The stored readings of one device as a message for the cloud service "WeatherLog", which
     * answers with the "count" of readings it stored.
     */
    public static ACMsg buildCachedStoreArrayMessage(List<BleData> list, String deviceId) {
        ACMsg msg = new ACMsg();
        msg.setName("storeCachedArray");
        msg.put("deviceId", deviceId);
        List<ACObject> data = new ArrayList<ACObject>();
        // One ACObject per reading, in list order; an empty list sends an empty data array.
        for (BleData item : list) {
            ACObject obj = new ACObject();
            obj.put("time", item.getTime());
            obj.put("temp", item.getTemp());
            obj.put("humidity", item.getHumidity());
            obj.put("pressure", item.getPressure());
            obj.put("uvi", item.getUvi());
            data.add(obj);
        }
        msg.put("data", data);
        return msg;
    }

    /**
     * A handler that holds its activity weakly, so pending messages don't keep a finished
     * activity alive.
     */
    public static class WeakActivityHandler extends Handler {
        /**
         * Protected so subclasses can reach the activity. get() returns null once the activity has
         * been collected, and every use must check for that.
         */
        protected WeakReference<Activity> activityRef;

        public WeakActivityHandler(Activity activity) {
            // Handler() binds to the calling thread's Looper, so this must be constructed on a
            // thread that has one, usually the main thread.
            activityRef = new WeakReference<Activity>(activity);
        }
    }
}
