package com.ixbevo.weatheron;

import a.h;
import a.o;
import a.r;

import java.io.IOException;

/**
 * Passes a() through from delegate and overrides b() and a(h).
 */
class GzipRequestBody extends com.f.a.al {
    final com.f.a.al delegate;
    final GzipRequestInterceptor outer;

    GzipRequestBody(GzipRequestInterceptor outer, com.f.a.al delegate) {
        this.outer = outer;
        this.delegate = delegate;
    }

    @Override
    public com.f.a.ae a() {
        return delegate.a();
    }

    @Override public long b() {
        return -1; // We don't know the compressed length in advance!
    }

    @Override
    public void a(h sink) throws IOException {
        // Closed only after delegate.a returns, so all of the delegate's output goes through
        // gzipSink first.
        h gzipSink = r.a(new o(sink));
        delegate.a(gzipSink);
        gzipSink.close();
    }
}
