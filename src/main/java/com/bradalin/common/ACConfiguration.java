/*
 * Holds the process-wide cloud settings: run mode, region, fixed service names and versions,
 * preference keys, timeouts and the built-in endpoint defaults. Mode and region live in static
 * fields set through setMode and setRegional. Every address getter branches on them at call time,
 * so those setters should run before any address is read. Each address is read from Android
 * preferences through AC.context under a key chosen by mode. When no override has been stored it
 * falls back to the built-in default, and the matching setter writes that same key, so AC.context
 * must be set before any address method runs.
 */
package com.bradalin.common;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

public class ACConfiguration {

    public static final String BIND_SERVICE_NAME = "zc-bind";
    public static final String DEVICE_SERVICE_NAME = "zc-device";
    public static final String BLOBSTORE_SERVICE_NAME = "zc-blobstore";
    public static final String ACCOUNT_SERVICE_NAME = "zc-account";
    public static final String QUERYENGINE_SERVICE_NAME = "zc-queryengine";
    public static final String TIMER_SERVICE_NAME = "zc-timer-task";
    public static final String OTA_SERVICE_NAME = "zc-ota";
    public static final int BIND_SERVICE_VERSION = 1;
    public static final int DEVICE_SERVICE_VERSION = 1;
    public static final int BLOBSTORE_SERVICE_VERSION = 1;
    public static final int ACCOUNT_SERVICE_VERSION = 1;
    public static final int QUERYENGINE_SERVICE_VERSION = 1;
    public static final int TIMER_SERVICE_VERSION = 1;
    public static final int OTA_SERVICE_VERSION = 1;
    /**
     * KEY_USERID and KEY_TOKEN are preference keys: ACSigner reads the signing token under
     * KEY_TOKEN and ACFileInfo reads the current user id under KEY_USERID.
     */
    public static final String KEY_HEAD = "ablecloud_private";
    public static final String KEY_USERID = "ablecloud_private_userId";
    public static final String KEY_TOKEN = "ablecloud_private_token";
    /**
     * Defaults to production mode and the China region until setMode or setRegional changes them.
     * Any mode other than AC.TEST_MODE counts as online, and any region other than southeast Asia
     * or east China takes the China branch.
     */
    private static int MODE = AC.PRODUCTION_MODE;
    private static int REGIONAL = AC.REGIONAL_CHINA;
    /**
     * 5 * 60 = 300; ACHelper places this value both into the signed string and into the returned
     * ACSignature, beside a timestamp counted in seconds.
     */
    public static int AUTH_TIMEOUT = 5 * 60;
    public static int CONNECT_TIMEOUT = 5;
    public static int SOCKET_TIMEOUT = 5;
    /**
     * Built-in defaults, used only when preferences hold no stored override under the key for the
     * current mode.
     */
    private static String SANDBOX_ROUTER_ADDR = "test.vendor.example:5000";
    private static String ONLINE_ROUTER_ADDR_CHINA = "production.vendor.example:5000";
    private static String ONLINE_ROUTER_ADDR_SOUTHEAST = "earouter.vendor.example:5000";
    private static String ONLINE_ROUTER_ADDR_EAST_CHINA = "ecrouter.vendor.example:5000";

    private static String SANDBOX_APP_GATEWAY_ADDR = "http://test.vendor.example:9001";
    private static String ONLINE_APP_GATEWAY_ADDR_CHINA = "http://production.vendor.example:9001";
    private static String ONLINE_APP_GATEWAY_ADDR_SOUTHEAST = "http://earouter.vendor.example:9001";
    private static String ONLINE_APP_GATEWAY_ADDR_EAST_CHINA = "http://ecrouter.vendor.example:9001";

    //query engine 地址
    private static String SANDBOX_QUERYENGINE_ADDR = "203.0.113.10:5000";
    private static String ONLINE_QUERYENGINE_ADDR_CHINA = "203.0.113.10:5000";
    private static String ONLINE_QUERYENGINE_ADDR_SOUTHEAST = "203.0.113.10:5000";

    public static void setMode(int mode) {
        MODE = mode;
    }

    public static void setRegional(int r) {
        REGIONAL = r;
    }

    public static int getMode() {
        return MODE;
    }

    public static int getRegional() {
        return REGIONAL;
    }

    // mode 0: sandbox, otherwise online
    public static void setRouterAddr(String addr) {
        // Writes the same key that getRouterAddr reads for the current mode, so an override
        // applies only while the mode stays the same; the online key is one key for all regions.
        if (getMode() == AC.TEST_MODE)
            PreferencesUtils.putString(AC.context, "SANDBOX_ROUTER_ADDR", addr);
        else
            PreferencesUtils.putString(AC.context, "ONLINE_ROUTER_ADDR", addr);
    }

    // regional 1: southeast, 2: east china, otherwise china
    public static String getRouterAddr() {
        if (getMode() == AC.TEST_MODE)
            return PreferencesUtils.getString(AC.context, "SANDBOX_ROUTER_ADDR", SANDBOX_ROUTER_ADDR);
        else {
            // Region only picks the fallback: all three branches read the same preference key, so
            // a stored online override is returned whatever the region.
            if (getRegional() == AC.REGIONAL_SOUTHEAST_ASIA)
                return PreferencesUtils.getString(AC.context, "ONLINE_ROUTER_ADDR", ONLINE_ROUTER_ADDR_SOUTHEAST);
            else if (getRegional() == AC.REGIONAL_EAST_CHINA)
                return PreferencesUtils.getString(AC.context, "ONLINE_ROUTER_ADDR", ONLINE_ROUTER_ADDR_EAST_CHINA);
            else
                return PreferencesUtils.getString(AC.context, "ONLINE_ROUTER_ADDR", ONLINE_ROUTER_ADDR_CHINA);
        }
    }

    // mode 0: sandbox, otherwise online; kept like the router address
    public static void setQueryEngineAddr(String addr) {
        if (getMode() == AC.TEST_MODE)
            PreferencesUtils.putString(AC.context, "SANDBOX_QUERYENGINE_ADDR", addr);
        else
            PreferencesUtils.putString(AC.context, "ONLINE_QUERYENGINE_ADDR", addr);
    }

    public static String getQueryEngineAddr() {
        // Unlike the router and gateway lookups, this one ignores the region: online mode always
        // falls back to the China default.
        if (getMode() == AC.TEST_MODE)
            return PreferencesUtils.getString(AC.context, "SANDBOX_QUERYENGINE_ADDR", SANDBOX_QUERYENGINE_ADDR);
        else
            return PreferencesUtils.getString(AC.context, "ONLINE_QUERYENGINE_ADDR", ONLINE_QUERYENGINE_ADDR_CHINA);
    }

    // mode 0: sandbox, otherwise online; kept like the router address
    public static void setAppGatewayAddr(String addr) {
        if (getMode() == AC.TEST_MODE)
            PreferencesUtils.putString(AC.context, "SANDBOX_APP_GATEWAY_ADDR", addr);
        else
            PreferencesUtils.putString(AC.context, "ONLINE_APP_GATEWAY_ADDR", addr);
    }

    /**
     * 获取app gateway地址
     */
    public static String getAppGatewayAddr() {
        if (getMode() == AC.TEST_MODE)
            return PreferencesUtils.getString(AC.context, "SANDBOX_APP_GATEWAY_ADDR", SANDBOX_APP_GATEWAY_ADDR);
        else {
            if (getRegional() == AC.REGIONAL_SOUTHEAST_ASIA)
                return PreferencesUtils.getString(AC.context, "ONLINE_APP_GATEWAY_ADDR", ONLINE_APP_GATEWAY_ADDR_SOUTHEAST);
            else if (getRegional() == AC.REGIONAL_EAST_CHINA)
                return PreferencesUtils.getString(AC.context, "ONLINE_APP_GATEWAY_ADDR", ONLINE_APP_GATEWAY_ADDR_EAST_CHINA);
            else
                return PreferencesUtils.getString(AC.context, "ONLINE_APP_GATEWAY_ADDR", ONLINE_APP_GATEWAY_ADDR_CHINA);
        }
    }
}
