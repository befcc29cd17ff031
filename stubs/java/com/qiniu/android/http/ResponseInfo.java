package com.qiniu.android.http;

/**
 * Stand-in for Qiniu's upload result: the HTTP status (CANCELLED when the caller cancelled, 0 when
 * the request failed) and, unless it is OK, the error text.
 */
public class ResponseInfo {
    public static final int CANCELLED = -2;
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }
}
