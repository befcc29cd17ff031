/*
 * Process start-up: stores itself in a static field, builds one shared OkHttpClient with
 * GzipRequestInterceptor and DateSyncInterceptor, and registers AppLifecycle. It then loads the
 * notification model from XML and initialises AC. The stored router and login settings are applied
 * only after AC.init. Other code reads the static bus, client and instance through the getters and
 * sendWeatherLog.
 */
package com.ixbevo.weatheron;

import android.app.Application;
import android.text.TextUtils;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACMsg;
import com.ixbevo.data2.WeatherNotificationLoader;
import com.ixbevo.utils.AppLifecycle;
import com.ixbevo.utils.AppUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;

/**
 * The application: the event bus, the HTTP client and the cloud SDK.
 * The cloud router and the cloud account are settings ("AC_ROUTER", "AC_ACCOUNT", "AC_PASSWORD");
 * without an account no login is made.
 */
public class WeatherOn extends Application {
    private static final String MAJOR_DOMAIN = "YOUR_MAJOR_DOMAIN";
    private static final long MAJOR_DOMAIN_ID = 0L;

    /**
     * A single Otto Bus for the process, created when the class loads, so it exists even before
     * onCreate.
     */
    private static final Bus eventBus = new Bus();
    /**
     * Null until onCreate has run, so getHttpClient returns null before that.
     */
    private static OkHttpClient httpClient;
    private static WeatherOn instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        httpClient = new OkHttpClient();
        // OkHttp application interceptors run in list order, so GzipRequestInterceptor sees each
        // request before DateSyncInterceptor does.
        httpClient.interceptors().add(new GzipRequestInterceptor(this));
        httpClient.interceptors().add(new DateSyncInterceptor(this));
        AppLifecycle.register(this);
        WeatherNotificationLoader.getInstance().init(this);
        WeatherNotificationLoader.getInstance().loadXml();
        AC.init(this, MAJOR_DOMAIN, MAJOR_DOMAIN_ID);
        String router = AppUtils.getPreference(this, "AC_ROUTER");
        // A missing or empty setting leaves the router address as AC.init configured it.
        if (!TextUtils.isEmpty(router)) {
            AC.setRouterAddress(router);
        }
        String account = AppUtils.getPreference(this, "AC_ACCOUNT");
        if (!TextUtils.isEmpty(account)) {
            // The password setting is read only when an account is stored, and the login outcome
            // goes to LoginCallback.
            AC.accountMgr().login(account, AppUtils.getPreference(this, "AC_PASSWORD"), new LoginCallback(this));
        }
    }

    public static Bus getEventBus() {
        return eventBus;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Sends a message to the app's cloud service "WeatherLog"; the outcome is only logged.
     */
    public static void sendWeatherLog(ACMsg msg) {
        // Passes the static instance to the callback, so this relies on onCreate having run.
        AC.sendToService("YOUR_SUBDOMAIN", "WeatherLog", 1, msg, new WeatherOnSendCallback(instance));
    }
}
