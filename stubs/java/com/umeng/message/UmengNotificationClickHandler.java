package com.umeng.message;

/**
 * Stand-in for Umeng push's notification click handler type; the stand-in shows no notifications.
 */
public class UmengNotificationClickHandler {
}
