package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Umeng push's agent, kept on the phone instead of Umeng's servers: enabling it
 * registers the device once (a random device token); aliases are kept per alias type in
 * preferences, and adding or removing one only succeeds while push is enabled.
 */
public class PushAgent {
    static final String PREFS = "push_agent";
    private static PushAgent instance;
    private final SharedPreferences prefs;
    private UHandler messageHandler;
    private UmengNotificationClickHandler clickHandler;
    private boolean debugMode;

    private PushAgent(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void enable() {
        SharedPreferences.Editor editor = prefs.edit().putBoolean("enabled", true);
        if (!isRegistered()) {
            editor.putString("registrationId", UUID.randomUUID().toString().replace("-", ""));
        }
        editor.commit();
    }

    public void disable() {
        prefs.edit().putBoolean("enabled", false).commit();
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    /**
     * Empty here; Umeng's onAppStart reports the launch for its push statistics.
     */
    public void onAppStart() {
    }

    public boolean isRegistered() {
        return prefs.contains("registrationId");
    }

    public synchronized boolean addAlias(String alias, String aliasType) {
        if (!isEnabled()) {
            return false;
        }
        Set<String> aliases = new HashSet<String>(prefs.getStringSet("alias_" + aliasType, new HashSet<String>()));
        aliases.add(alias);
        return prefs.edit().putStringSet("alias_" + aliasType, aliases).commit();
    }

    /**
     * False when push is disabled or the alias was not set.
     */
    public synchronized boolean removeAlias(String alias, String aliasType) {
        Set<String> aliases = new HashSet<String>(prefs.getStringSet("alias_" + aliasType, new HashSet<String>()));
        if (!isEnabled() || !aliases.remove(alias)) {
            return false;
        }
        return prefs.edit().putStringSet("alias_" + aliasType, aliases).commit();
    }

    public void setMessageHandler(UHandler handler) {
        this.messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        this.clickHandler = handler;
    }
}
