/*
 * Decoded KLV head from ACKLVMessage.getHead, with the key taken from the high 12 bits and the
 * type from the low 4.
 */
package com.bradalin.service;

public class ACKLVHead {
    private int key;
    private int type;

    public ACKLVHead(int key, int type) {
        this.key = key;
        this.type = type;
    }

    public int getKey() {
        return key;
    }

    public int getType() {
        return type;
    }
}
