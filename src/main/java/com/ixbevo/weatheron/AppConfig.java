package com.ixbevo.weatheron;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Build constants. UpdateChecker compares against PackageManager's versionCode, not this one.
 */
public final class AppConfig {
    public static final boolean debug = false;
        public static final String packageName = "com.ixbevo.weatheron";
    public static final String buildType = "release";
    public static final String flavor = "";
    public static final int versionCode = 10;
    public static final String versionName = "1.3.1";
    /** Preference keys: base URL (e.g. "http://127.0.0.1:8000") of the weather API (AQI, forecast, map page) and of the update API. */
    public static final String WEATHER_API = "WEATHER_API", UPDATE_API = "UPDATE_API";

    /** The url on the base that the preference key holds; unset, the url as it is. */
    public static String apiUrl(Context context, String key, String url) {
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        return base == null ? url : url.replaceFirst("^\\w+://[^/]+", base);
    }
}
