package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request to WeChat; transaction ties the answer (BaseResp) to it.
 */
public abstract class BaseReq {
    public String transaction;
}
