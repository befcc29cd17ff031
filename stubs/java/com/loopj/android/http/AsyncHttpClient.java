package com.loopj.android.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for android-async-http's client: a plain HTTP GET on a background thread, reporting
 * progress per 8 KB read, then the body (or the failure) through the handler.
 */
public class AsyncHttpClient {
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public RequestHandle get(final String url, final AsyncHttpResponseHandler handler) {
        return new RequestHandle(pool.submit(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                Header[] headers = null;
                try {
                    // No timeout here; the library's default is 10 s.
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    status = conn.getResponseCode();
                    List<Header> list = new ArrayList<Header>();
                    for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                        if (e.getKey() != null) {
                            // Keeps each name's first value only; the library passes every header.
                            list.add(new BasicHeader(e.getKey(), e.getValue().get(0)));
                        }
                    }
                    headers = list.toArray(new Header[0]);
                    long total = conn.getContentLengthLong();
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while (in != null && (n = in.read(buffer)) != -1 && !handler.cancelled) {
                        body.write(buffer, 0, n);
                        handler.sendProgress(body.size(), total);
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (status >= 200 && status < 300) {
                        handler.sendSuccess(status, headers, body.toByteArray());
                    } else {
                        handler.sendFailure(status, headers, body.toByteArray(), new IOException("HTTP " + status));
                    }
                } catch (IOException e) {
                    // Reported at once; the library may retry first.
                    handler.sendFailure(status, headers, null, e);
                }
            }
        }), handler);
    }
}
