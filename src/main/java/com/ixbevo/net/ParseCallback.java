/*
 * Connects an OkHttp call to a ParsedCallback. On a response it first checks the caller's Context,
 * then runs the caller's parse on the OkHttp thread and posts the typed result to the main thread
 * in a ParsedResultTask. Network errors and exceptions thrown by parse both go through
 * HttpUtils.reportParseFailure to onFailure.
 */
package com.ixbevo.net;

import android.content.Context;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

final class ParseCallback<T extends ApiResponse> implements Callback {
	final ParsedCallback callback;
    final WeakReference<Context> contextRef;
    final Request request;
    
	ParseCallback(ParsedCallback<T> callback, WeakReference<Context> contextRef,
			Request request) {
		this.callback = callback;
		this.contextRef = contextRef;
		this.request = request;
	}

	@Override
	public void onFailure(Request request, IOException e) {
		HttpUtils.reportParseFailure(e, callback);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(Response response) throws IOException {
		if (!HttpUtils.isContextAlive(contextRef)) {
	        return;
	    }
		try {
			// parse runs off the main thread, so it may block while reading the body.
			T result = (T) callback.parse(response.body());
			HttpUtils.mainHandler.post(new ParsedResultTask(this, result));
		} catch (Exception exception) {
			HttpUtils.reportParseFailure(exception, callback);
		}
	}

}
