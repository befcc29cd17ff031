package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import com.bradalin.utils.Crc16Util;

import org.apache.http.Header;

/**
 * Stand-in for android-async-http's response handler, as patched for the SDK: once a body has
 * arrived, onCrcMessage gets its CRC-16/CCITT (as an unsigned value, from the SDK's Crc16Util)
 * before onSuccess. Callbacks run on the main thread; after cancel none are made.
 */
public abstract class AsyncHttpResponseHandler {
    /**
     * Always the main looper here; the library posts to the looper of the thread that made the
     * handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    volatile boolean cancelled;

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    public void onProgress(long bytesWritten, long totalSize) {
    }

    public void onCrcMessage(int crcValue) {
    }

    final void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    runnable.run();
                }
            }
        });
    }

    final void sendProgress(final long bytesWritten, final long totalSize) {
        post(new Runnable() {
            @Override
            public void run() {
                onProgress(bytesWritten, totalSize);
            }
        });
    }

    final void sendSuccess(final int statusCode, final Header[] headers, final byte[] body) {
        post(new Runnable() {
            @Override
            public void run() {
                onCrcMessage(Crc16Util.getCrc16(body, body.length) & 0xFFFF);
                onSuccess(statusCode, headers, body);
            }
        });
    }

    final void sendFailure(final int statusCode, final Header[] headers, final byte[] body, final Throwable error) {
        post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, body, error);
            }
        });
    }
}
