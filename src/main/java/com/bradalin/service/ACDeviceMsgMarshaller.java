/*
 * unmarshal gets the message code apart from the payload bytes, so the encoding need not repeat
 * the code.
 */
package com.bradalin.service;

/**
 * Encodes device messages whose content is not an ACKLVObject.
 */
public interface ACDeviceMsgMarshaller {
    byte[] marshal(ACDeviceMsg msg) throws Exception;

    ACDeviceMsg unmarshal(int code, byte[] payload) throws Exception;
}
