package com.ixbevo.weatheron;

import java.io.IOException;

class GzipRequestInterceptor implements com.squareup.okhttp.Interceptor {
    final WeatherOn weatherOn;

    GzipRequestInterceptor(WeatherOn weatherOn) {
        this.weatherOn = weatherOn;
    }

    @Override
    public com.squareup.okhttp.Response intercept(com.squareup.okhttp.Interceptor.Chain chain) throws IOException {
        com.squareup.okhttp.Request originalRequest = chain.request();
        // When body() is null or Content-Encoding is already present, the request passes unchanged,
        // so nothing is encoded twice.
        if (originalRequest.body() == null
                || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }

        // Adds Content-Encoding: gzip and keeps method() alongside the wrapped body().
        com.squareup.okhttp.Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), gzipBody(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }

    private com.squareup.okhttp.RequestBody gzipBody(final com.squareup.okhttp.RequestBody body) {
        return new GzipRequestBody(this, body);
    }
}
