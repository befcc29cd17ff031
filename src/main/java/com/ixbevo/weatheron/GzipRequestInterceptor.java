package com.ixbevo.weatheron;

import java.io.IOException;

class GzipRequestInterceptor implements com.f.a.ad {
    final WeatherOn weatherOn;

    GzipRequestInterceptor(WeatherOn weatherOn) {
        this.weatherOn = weatherOn;
    }

    @Override
    public com.f.a.ap a(com.f.a.ad.a_2 chain) throws IOException {
        com.f.a.aj originalRequest = chain.b();
        // When g() is null or Content-Encoding is already present, the request passes unchanged,
        // so nothing is encoded twice.
        if (originalRequest.g() == null
                || originalRequest.a("Content-Encoding") != null) {
            return chain.a(originalRequest);
        }

        // Adds Content-Encoding: gzip and keeps e() alongside the wrapped g().
        com.f.a.aj compressedRequest = originalRequest.i()
                .a("Content-Encoding", "gzip")
                .a(originalRequest.e(), gzipBody(originalRequest.g()))
                .d();
        return chain.a(compressedRequest);
    }

    private com.f.a.al gzipBody(final com.f.a.al body) {
        return new GzipRequestBody(this, body);
    }
}
