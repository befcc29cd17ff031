package com.loopj.android.http;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for android-async-http's file response handler: the body is written to the file, then
 * onSuccess gets the file.
 */
public abstract class RangeFileAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    private final File file;

    public RangeFileAsyncHttpResponseHandler(File file) {
        this.file = file;
    }

    public abstract void onSuccess(int statusCode, Header[] headers, File file);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File file);

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // Overwrites with the whole body; the library's range handler resumes from the file's
            // length and appends.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(responseBody);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            onFailure(statusCode, headers, e, file);
            return;
        }
        onSuccess(statusCode, headers, file);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, error, file);
    }
}
