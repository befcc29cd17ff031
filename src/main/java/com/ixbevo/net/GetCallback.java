/*
 * OkHttp callback for the GET requests started by HttpUtils.get. On a response it reads the whole
 * body as a string on OkHttp's worker thread, wraps it in an ApiResult and posts a GetResultTask
 * so the ResultCallback runs on the main thread. On a transport failure it goes to
 * HttpUtils.reportFailure, which answers with code -1.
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
 * 用于get请求的
 *
 */
final class GetCallback implements Callback{
    
    final WeakReference<Context> contextRef;
    final ResultCallback callback;
    
    GetCallback(final WeakReference<Context> contextRef, final ResultCallback callback) {
        super();
        this.contextRef = contextRef;
        this.callback = callback;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    @Override
    public void onFailure(final Request request, final IOException error) {
        HttpUtils.reportFailure(error, contextRef, callback);
    }
    
    @Override
    public void onResponse(final Response result) throws IOException {
        // string() reads the entire body into memory, which is why this happens here on the worker
        // thread rather than after posting.
        String rawData = result.body().string();
        Log.i("OkhttpUtils", "get result:" + rawData);
        final ApiResult apiResult = new ApiResult(rawData);

        HttpUtils.mainHandler.post(new GetResultTask(this, apiResult));
    }

}
