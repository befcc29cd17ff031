package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * Stand-in for the Umeng share SDK's WeChat callback screen: hands WeChat's answer (the extras the
 * WeChat stand-in starts it with) to onResp, then closes.
 */
public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseResp resp = new BaseResp();
        resp.errCode = getIntent().getIntExtra("errCode", 0);
        resp.transaction = getIntent().getStringExtra("transaction");
        onResp(resp);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * Empty in this stub; Umeng's forwards the response to its share handler.
     */
    @Override
    public void onResp(BaseResp resp) {
    }
}
