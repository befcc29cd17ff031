/*
 * Tracks whether any activity of the app is in the started state by counting start and stop
 * callbacks on one registered instance, and records the time the count last fell to zero so
 * callers can ask how long the app has been in the background. register must run before
 * isForeground or getBackgroundDuration, because both read the static instance directly.
 */
package com.ixbevo.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** 
 * get the state of the application: foreground or background 
 */  
public class AppLifecycle implements Application.ActivityLifecycleCallbacks 
{  
    /**
     * Set once by register; later register calls leave it and the existing registration unchanged.
     */
    private static AppLifecycle instance;  
  
    /**
     * Rises on each start and falls on each stop, so it counts activities started but not yet
     * stopped.
     */
    private int activityCount = 0;  
    /**
     * Zero means the app is in the foreground or has not yet gone to the background.
     */
    private long backgroundSince;  
  
    private AppLifecycle() {  
    }  
  
    public static synchronized void register(Application app) {  
        if (instance == null) {  
            instance = new AppLifecycle();  
            app.registerActivityLifecycleCallbacks(instance);  
        }  
    }  
  
    public static boolean isForeground() {  
        return instance.activityCount > 0;  
    }  
  
    public static long getBackgroundDuration() {  
        // For example, backgroundSince 1000 and current time 4000 give 3000 ms; while
        // backgroundSince is 0 the result is 0.
        return instance.backgroundSince > 0  
                ? System.currentTimeMillis() - instance.backgroundSince : 0;  
    }  
  
    @Override  
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) 
    {  
    	
    }  
  
    @Override  
    public void onActivityStarted(Activity activity) {  
        activityCount++;  
        backgroundSince = 0;  
    }  
  
    @Override  
    public void onActivityResumed(Activity activity) 
    {  
    }  
  
    @Override  
    public void onActivityPaused(Activity activity) 
    {  
    }  
  
    @Override  
    public void onActivityStopped(Activity activity) {  
        activityCount--;  
        // The check is <= 0 rather than == 0, so the time is still recorded if stops outnumber
        // starts.
        if (activityCount <= 0) {  
            backgroundSince = System.currentTimeMillis();  
        }  
    }  
  
    @Override  
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) 
    {  
    }  
  
    @Override  
    public void onActivityDestroyed(Activity activity) 
    {  
    }  
}
