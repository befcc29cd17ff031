/*
 * Immutable value holding a timestamp, a timeout, a signature string and a nonce, all set by the
 * constructor and read through getters.
 */
package com.bradalin.common;

public class ACSignature {
    private long timestamp;
    private long timeout;
    private String signature;
    private String nonce;

    public ACSignature(long timestamp, long timeout, String signature, String nonce) {
        this.timestamp = timestamp;
        this.timeout = timeout;
        this.signature = signature;
        this.nonce = nonce;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getSignature() {
        return signature;
    }

    public String getNonce() {
        return nonce;
    }
}
