/*
 * Receives WeChat request and response callbacks through the Umeng share callback activity. It
 * lets the parent class handle each one first, then logs it at info level.
 */
package com.ixbevo.weatheron.wxapi;

import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

	private static final String	TAG	= "WXEntryActivity";


	@Override
	public void onResp(BaseResp resp) {
		super.onResp(resp);
		Log.i(TAG, "resp:" + resp.toString());
	}
	
	@Override
	public void onReq(BaseReq req) {
		super.onReq(req);
		Log.i(TAG, "req:" + req.toString());
	}

	

}
