/*
 * Cloud request and reply in one class. ACObject keys hold the fields, name identifies the message
 * or marks an error, and context identifies the user and domains. The body may instead be a byte
 * array or a stream. Callers start from getACMsg so the context is signed for the current user.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.AC;
import com.bradalin.common.ACConfiguration;
import com.bradalin.utils.PreferencesUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named message to or from a cloud service. Its keys travel as the x-zc-object body (or as the
 * query of an octet-stream request); a payload set here is sent as the body instead. A reply named
 * "Err" is an error, carrying "errorCode" and the text "error".
 */
public class ACMsg extends ACObject {
    public static final String ERR_NAME = "Err";

    private String name;
    private ACContext context;
    private byte[] payload;
    private String payloadFormat;
    /**
     * Shared by both payload setters, so whichever setter is called last decides the size and
     * format.
     */
    private int payloadSize;
    private InputStream streamPayload;

    /**
     * A message with a signed context for the logged-in user and the given subDomain (null or ""
     * for none).
     */
    public static ACMsg getACMsg(String subDomain) {
        ACMsg msg = new ACMsg();
        msg.setContext(subDomain);
        return msg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isErr() {
        return ERR_NAME.equals(name);
    }

    public Integer getErrCode() {
        // getInt gives 0 for a missing key, so this never returns null even though it is declared
        // Integer.
        return getInt("errorCode");
    }

    /**
     * Replaces the context with a freshly signed one for this subDomain.
     */
    public void setContext(String subDomain) {
        // The userId is read from preferences on each call, so the context carries whatever id was
        // stored at the time it was built.
        ACContext ctx = new ACContext(AC.majorDomain, subDomain,
                PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID));
        ctx.setMajorDomainId(AC.majorDomainId);
        this.context = ctx;
    }

    public void setContext(ACContext context) {
        this.context = context;
    }

    public ACContext getContext() {
        return context;
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload, String format) {
        this.payload = payload;
        this.payloadFormat = format;
        // A null payload gives size 0.
        this.payloadSize = payload == null ? 0 : payload.length;
    }

    public InputStream getStreamPayload() {
        return streamPayload;
    }

    /**
     * The stream's bytes are the octet-stream body, size long.
     */
    public void setStreamPayload(InputStream stream, int size) {
        this.streamPayload = stream;
        this.payloadSize = size;
        // size is taken as given and is not checked against the stream.
        this.payloadFormat = "application/octet-stream";
    }

    public void closeStreamPayload() {
        if (streamPayload != null) {
            try {
                // Close errors are ignored, and the field is then cleared so that a second call
                // does nothing.
                streamPayload.close();
            } catch (IOException e) {
            }
            streamPayload = null;
        }
    }
}
