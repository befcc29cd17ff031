/*
 * Computes a 16-bit CRC bit by bit over the first len bytes of data, with polynomial 0x1021 and
 * start value 0. It returns the CRC as a short, or 0 for null data.
 */
package com.bradalin.utils;

public class Crc16Util {
    //生成CRC-16/CCITT校验码
    public static short getCrc16(byte[] data, int len) {
        int crc = 0x00;
        if (data == null) {
            return 0;
        }
        int index = 0;
        while (len-- != 0) {
            // The mask walks 0x80, 0x40 down to 0x01, so each byte is fed most significant bit
            // first.
            for (int i = 0x80; i != 0; i /= 2) {
                crc *= 2;
                if ((crc & 0x10000) != 0)//余式CRC乘以2再求CRC
                    crc ^= 0x11021;        //再加上多项式公式（即左移了16位，商最高位为1）
                if ((data[index]&i) != 0)//上一次的余数与下一位item相加等效于最高位与次高位异或（也即乘2）
                    crc ^= 0x1021;        //再加上多项式公式（即左移了16位，商最高位为1）
            }
            index++;
        }
        // The cast keeps the low 16 bits, so results above 0x7FFF come back negative.
        return (short) crc;
    }

}
