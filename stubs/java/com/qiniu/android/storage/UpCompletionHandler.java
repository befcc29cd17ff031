package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/**
 * Stand-in for Qiniu's completion listener: the key, the result and the server's JSON answer
 * (null unless the upload went through).
 */
public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
