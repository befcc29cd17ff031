/*
 * Main-thread delivery for the failure results built in HttpUtils.reportFailure. The Context is
 * checked again here because it can be collected between posting and running.
 */
package com.ixbevo.net;

import android.content.Context;

import java.lang.ref.WeakReference;

final class ResultTask implements Runnable {
    final WeakReference<Context> contextRef;
    final ResultCallback callback;
    final ApiResult result;
    
    
    ResultTask(WeakReference<Context> contextRef, ResultCallback callback, ApiResult result) {
		this.contextRef = contextRef;
		this.callback = callback;
		this.result = result;
	}

	@Override
	public void run() {
		if (!HttpUtils.isContextAlive(contextRef)) {
        	return;
        }
		
		callback.onResult(result);
		
	}
    
}
