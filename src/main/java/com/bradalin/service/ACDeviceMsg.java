/*
 * Mutable message holder passed between the app, a marshaller and a stub.
 */
package com.bradalin.service;

/**
 * A message to or from a device: its code and its content (an ACKLVObject, or whatever the
 * registered ACDeviceMsgMarshaller encodes).
 */
public class ACDeviceMsg {
    private int code;
    private Object content;

    /**
     * Lets a caller or stub start from an empty message and set code and content later, as
     * ACDeviceStub does with resp.
     */
    public ACDeviceMsg() {
    }

    public ACDeviceMsg(int code, Object content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
