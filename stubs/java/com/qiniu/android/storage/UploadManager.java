package com.qiniu.android.storage;

import com.bradalin.common.ACConfiguration;
import com.bradalin.utils.ACUtils;
import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for Qiniu's upload client. Qiniu's own storage can't be reached, so the bytes go to the
 * cloud stand-in's file store, at the SDK's router address: POST /upload?key=KEY with the header
 * "Authorization: UpToken TOKEN", sent in 16 KB parts. Progress follows each part and the cancel
 * signal is asked before each one. The completion runs on the uploading thread.
 */
public class UploadManager {

    public void put(final byte[] data, final String key, final String token,
                    final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(data, key, token, completionHandler, options);
            }
        }).start();
    }

    public void put(final File file, final String key, final String token,
                    final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        data = ACUtils.inToBytes(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    completionHandler.complete(key, new ResponseInfo(0, e.toString()), null);
                    return;
                }
                upload(data, key, token, completionHandler, options);
            }
        }).start();
    }

    private void upload(byte[] data, String key, String token, UpCompletionHandler completionHandler, UploadOptions options) {
        final int part = 16 * 1024;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + ACConfiguration.getRouterAddr()
                    + "/upload?key=" + URLEncoder.encode(key, "UTF-8")).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "UpToken " + token);
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            // Empty data is still posted here; Qiniu rejects zero-size data without sending.
            for (int sent = 0; sent < data.length; ) {
                // With null options and non-empty data this line throws, and the caught exception
                // completes with status 0; Qiniu uses default options for null.
                if (options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
                    conn.disconnect();
                    completionHandler.complete(key, new ResponseInfo(ResponseInfo.CANCELLED, "cancelled by user"), null);
                    return;
                }
                int n = Math.min(part, data.length - sent);
                out.write(data, sent, n);
                sent += n;
                if (options.progressHandler != null) {
                    options.progressHandler.progress(key, (double) sent / data.length);
                }
            }
            out.close();
            int status = conn.getResponseCode();
            InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : new String(ACUtils.inToBytes(in), "UTF-8");
            if (status == 200) {
                completionHandler.complete(key, new ResponseInfo(status, null), new JSONObject(body));
            } else {
                completionHandler.complete(key, new ResponseInfo(status, body), null);
            }
        } catch (Exception e) {
            completionHandler.complete(key, new ResponseInfo(0, e.toString()), null);
        }
    }
}
