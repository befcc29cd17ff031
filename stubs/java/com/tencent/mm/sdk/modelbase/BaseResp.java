package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's answer from WeChat: errCode 0 is success.
 */
public class BaseResp {
    public int errCode;
    public String transaction;

    @Override
    public String toString() {
        return "BaseResp{errCode=" + errCode + ", transaction=" + transaction + "}";
    }
}
