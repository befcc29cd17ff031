package com.ixbevo.net;

import android.content.Context;
import android.util.Log;

import com.f.a.aj;
import com.f.a.ap;
import com.f.a.l;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 用于POST请求
 *
 */
final class PostCallback implements l{
    
    final WeakReference<Context> contextRef;
    final ResultCallback callback;
    
    PostCallback(final WeakReference<Context> contextRef, final ResultCallback callback) {
        super();
        this.contextRef = contextRef;
        this.callback = callback;
    }

    
    @Override
    public void a(final aj failedRequest, final IOException error){
        HttpUtils.reportFailure(error, contextRef, callback);
    }
    
    @Override
    public void a(final ap result) throws IOException {
        // Any exception while reading or posting becomes a code -1 result through reportFailure,
        // so onResult still runs if the context is alive.
        try {
	        String rawData = result.h().g();
	        Log.i("OkhttpUtils", "返回结果:" + rawData);
	        // Logs true when the context has already been collected.
	        Log.i("OkhttpUtils", "contextHolder.getholder:" + (contextRef.get() == null));
	
	        final ApiResult apiResult = new ApiResult(rawData);

	        HttpUtils.mainHandler.post(new PostResultTask(this, apiResult));
        } catch (Exception e) {
        	HttpUtils.reportFailure(e, contextRef, callback);
        }
    }

}
