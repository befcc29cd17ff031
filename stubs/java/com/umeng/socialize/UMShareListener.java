package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng share SDK's result listener.
 */
public interface UMShareListener {
    void onResult(SHARE_MEDIA media);

    void onError(SHARE_MEDIA media, Throwable error);

    void onCancel(SHARE_MEDIA media);
}
