/*
 * Produces the per-request signature. It takes the current time in whole seconds, the configured
 * AUTH_TIMEOUT and a fresh 16-character random nonce, and hands them to ACSigner to build and hash
 * the signing string. All four values are then wrapped in an ACSignature.
 */
package com.bradalin.common;

import com.bradalin.utils.LogUtil;

import java.security.SecureRandom;
import java.util.Random;

public class ACHelper {
    private static final String TAG = "ACHelper";
    private Random random;
    private static String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public ACHelper() {
        random = new SecureRandom();
    }

    public ACSignature genSignature() {
        // Milliseconds truncated to whole seconds, e.g. 12345678 ms becomes 12345.
        long timestamp = System.currentTimeMillis() / 1000;
        LogUtil.d(TAG, timestamp + "");
        long timeout = ACConfiguration.AUTH_TIMEOUT;
        String nonce = genNonce(timestamp, 16);
        String signString = ACSigner.genSignString(timestamp, timeout, nonce);
        String signature = ACSigner.genSignature(signString);
        LogUtil.d(TAG, "signature:" + signature);
        ACSignature sig = new ACSignature(timestamp, timeout, signature, nonce);
        return sig;
    }

    private String genNonce(long seed, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits in base, using the
            // SecureRandom created in the constructor.
            char c = base.charAt(random.nextInt(base.length()));
            sb.append(c);
        }
        return sb.toString();
    }

}
