package com.ixbevo.weatheron;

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
}
