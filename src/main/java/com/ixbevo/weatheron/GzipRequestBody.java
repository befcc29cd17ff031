package com.ixbevo.weatheron;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import java.io.IOException;

/**
 * Passes contentType() through from delegate and overrides contentLength() and writeTo(BufferedSink).
 */
class GzipRequestBody extends com.squareup.okhttp.RequestBody {
    final com.squareup.okhttp.RequestBody delegate;
    final GzipRequestInterceptor outer;

    GzipRequestBody(GzipRequestInterceptor outer, com.squareup.okhttp.RequestBody delegate) {
        this.outer = outer;
        this.delegate = delegate;
    }

    @Override
    public com.squareup.okhttp.MediaType contentType() {
        return delegate.contentType();
    }

    @Override public long contentLength() {
        return -1; // We don't know the compressed length in advance!
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Closed only after delegate.writeTo returns, so all of the delegate's output goes through
        // gzipSink first.
        BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
        delegate.writeTo(gzipSink);
        gzipSink.close();
    }
}
