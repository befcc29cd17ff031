/*
 * OkHttp callback for the form POSTs started by HttpUtils.post. It reads the body as a string on
 * the OkHttp thread, wraps it in an ApiResult and posts a PostResultTask, which checks the Context
 * before calling the ResultCallback. Transport failures and any exception while reading the body
 * go to HttpUtils.reportFailure, which answers with code -1.
 */
package com.ixbevo.net;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 用于POST请求
 *
 */
final class PostCallback implements Callback{
    
    final WeakReference<Context> contextRef;
    final ResultCallback callback;
    
    PostCallback(final WeakReference<Context> contextRef, final ResultCallback callback) {
        super();
        this.contextRef = contextRef;
        this.callback = callback;
    }

    
    @Override
    public void onFailure(final Request failedRequest, final IOException error){
        HttpUtils.reportFailure(error, contextRef, callback);
    }
    
    @Override
    public void onResponse(final Response result) throws IOException {
        try {
	        String rawData = result.body().string();
	        Log.i("OkhttpUtils", "返回结果:" + rawData);
	        Log.i("OkhttpUtils", "contextHolder.getholder:" + (contextRef.get() == null));
	
	        final ApiResult apiResult = new ApiResult(rawData);

	        HttpUtils.mainHandler.post(new PostResultTask(this, apiResult));
        } catch (Exception e) {
        	HttpUtils.reportFailure(e, contextRef, callback);
        }
    }

}
