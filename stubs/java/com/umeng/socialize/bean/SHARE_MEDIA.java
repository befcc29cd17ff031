package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng share SDK's share targets.
 */
public enum SHARE_MEDIA {
    /**
     * Umeng defines more targets.
     */
    SINA
}
