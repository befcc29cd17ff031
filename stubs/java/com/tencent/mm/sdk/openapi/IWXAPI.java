package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's API object (made by WXAPIFactory).
 */
public interface IWXAPI {
    boolean sendReq(BaseReq req);
}
