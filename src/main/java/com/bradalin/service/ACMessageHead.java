/*
 * Encodes and decodes the fixed head of LAN messages; getZMessageHead and getBytes undo each other
 * for field values in range.
 */
package com.bradalin.service;

/**
 * The 8-byte head of a LAN message between phone and device, big-endian: version (1), flags (1),
 * message code (2), payload length (2) and message id (2).
 */
public class ACMessageHead {
    /**
     * Size of the head, matching the length of the array getBytes returns.
     */
    public static final int HEAD_LENGTH = 8;

    private int version;
    private int flags;
    private int msgCode;
    private int payloadLength;
    private int msgId;

    public ACMessageHead(int version, int flags, int msgCode, int payloadLength, int msgId) {
        this.version = version;
        this.flags = flags;
        this.msgCode = msgCode;
        this.payloadLength = payloadLength;
        this.msgId = msgId;
    }

    /**
     * msg needs at least 8 bytes and is read from index 0. Fields are read unsigned, so a 0xFF
     * byte gives 255, not -1.
     */
    public static ACMessageHead getZMessageHead(byte[] msg) {
        return new ACMessageHead(msg[0] & 0xFF, msg[1] & 0xFF,
                ((msg[2] & 0xFF) << 8) | (msg[3] & 0xFF),
                ((msg[4] & 0xFF) << 8) | (msg[5] & 0xFF),
                ((msg[6] & 0xFF) << 8) | (msg[7] & 0xFF));
    }

    public byte[] getBytes() {
        // Only the low 8 bits of version and flags and the low 16 bits of the other fields are
        // kept; msgCode 2 becomes 00 02.
        return new byte[]{(byte) version, (byte) flags, (byte) (msgCode >> 8), (byte) msgCode,
                (byte) (payloadLength >> 8), (byte) payloadLength, (byte) (msgId >> 8), (byte) msgId};
    }

    public int getMsgCode() {
        return msgCode;
    }

    @Override
    public String toString() {
        return "ACMessageHead{version=" + version + ", flags=" + flags + ", msgCode=" + msgCode
                + ", payloadLength=" + payloadLength + ", msgId=" + msgId + "}";
    }
}
