package com.loopj.android.http;

import java.util.concurrent.Future;

/**
 * Stand-in for android-async-http's request handle (a patched fork of the library that the SDK
 * uses): cancel stops the transfer and no result callback follows.
 */
public class RequestHandle {
    private final Future<?> future;
    private final AsyncHttpResponseHandler handler;

    RequestHandle(Future<?> future, AsyncHttpResponseHandler handler) {
        this.future = future;
        this.handler = handler;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        handler.cancelled = true;
        return future.cancel(mayInterruptIfRunning);
    }
}
