package com.ixbevo.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbevo.utils.BluetoothLeService;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a stand-in: the README's start (.ci/loopback mvn -q -o test -Dtest=Start). It runs the
 * stand-ins the home screen uses (the weather/update API, a location fix, a bound weather sensor),
 * starts the app in Robolectric from the manifest's launcher activity, waits out the splash, prints
 * the home screen's visible texts and saves a screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeatherApiHost api = new WeatherApiHost();
        new WeatherSensor(app, "WeatherOn", "11:22:33:44:55:66", -40, true, 20).setReadings(21.5, 48, 1009.8, 3);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("WEATHER_API", api.url()).putString("UPDATE_API", api.url())
                .putString("BM_STATE_NAME", "WeatherOn").putString("BM_STATE_ADDR", "11:22:33:44:55:66").commit();
        System.setProperty("baidu.location.longitude", "116.30");
        System.setProperty("baidu.location.latitude", "39.96");
        System.setProperty("baidu.location.locType", "161");
        System.setProperty("baidu.location.city", "北京市");
        System.setProperty("baidu.location.addr", "北京市海淀区");
        // a phone with Bluetooth LE
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The system runs the app's Bluetooth service when an activity binds it.
        Intent serviceIntent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(serviceIntent));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = startActivity(launch);
        System.out.println("Launched " + activity.getClass().getSimpleName());
        idle(3000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = startActivity(next);
            idle(8000);
        }
        System.out.println("Home screen " + activity.getClass().getSimpleName() + ", visible texts:");
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        api.stop();
    }

    static Activity startActivity(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper in steps while the app's other threads work. */
    static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Prints the texts of the shown text views that lie on the screen (the pager's other pages don't). */
    static void printTexts(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view instanceof TextView && view.isShown() && !TextUtils.isEmpty(((TextView) view).getText())
                && Rect.intersects(new Rect(0, 0, 480, 800), new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()))) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
