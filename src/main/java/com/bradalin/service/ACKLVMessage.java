/*
 * Static helpers that build and read KLV heads.
 */
package com.bradalin.service;

/**
 * The 2-byte head of a KLV entry, big-endian: the key in the high 12 bits and the value type in
 * the low 4. String and byte values follow the head with a 2-byte length.
 */
public class ACKLVMessage {

    public static byte[] getBytes(int key, int type) {
        // Example: key 5 and type 3 give head 0x53, bytes 00 53. Keys must fit in 12 bits, since
        // any higher bits are lost.
        int head = (key << 4) | (type & 0x0F);
        return new byte[]{(byte) (head >> 8), (byte) head};
    }

    public static byte[] getBytes(int key, int type, int length) {
        byte[] head = getBytes(key, type);
        // The length must fit in 16 bits; a length of 300 gives 01 2C.
        return new byte[]{head[0], head[1], (byte) (length >> 8), (byte) length};
    }

    public static ACKLVHead getHead(byte[] bytes) {
        // bytes needs at least two entries, and anything after them is ignored.
        int head = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        return new ACKLVHead(head >> 4, head & 0x0F);
    }
}
