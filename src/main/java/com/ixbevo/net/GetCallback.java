package com.ixbevo.net;

import android.content.Context;
import android.util.Log;

import com.f.a.aj;
import com.f.a.ap;
import com.f.a.l;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 用于get请求的
 *
 */
final class GetCallback implements l{
    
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
    
    /**
     * Transport failures go to reportFailure, which drops them if the context is gone.
     */
    @Override
    public void a(final aj request, final IOException error) {
        HttpUtils.reportFailure(error, contextRef, callback);
    }
    
    @Override
    public void a(final ap result) throws IOException {
        String rawData = result.h().g();
        Log.i("OkhttpUtils", "get result:" + rawData);
        // The raw text is passed on unparsed; code stays 0.
        final ApiResult apiResult = new ApiResult(rawData);

        HttpUtils.mainHandler.post(new GetResultTask(this, apiResult));
    }

}
