/*
 * Delivers a parsed result on the main thread. It skips the result if the Context was collected,
 * logs the request and result, passes code and message to HttpUtils.handleStatus, and then calls
 * onSuccess.
 */
package com.ixbevo.net;

import android.content.Context;
import android.util.Log;

class ParsedResultTask<T extends ApiResponse> implements Runnable {

	final ParseCallback<T> owner;
	final T response;

	ParsedResultTask(ParseCallback<T> onwer, T result) {
		this.owner = onwer;
		this.response = result;
	}

	@Override
	public void run() {
		if (!HttpUtils.isContextAlive(owner.contextRef)) {
			return;
		}
		
		Context context = owner.contextRef.get();
		
		Log.d("OkhttpUtils", "request->" + owner.request + "; result->" + response);
		
		HttpUtils.handleStatus(response.getCode(), response.getMessage(), context);
		
		owner.callback.onSuccess(response);
		
	}
}
