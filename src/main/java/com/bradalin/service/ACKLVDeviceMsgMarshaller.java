/*
 * Converts between an ACKLVObject and the compact key-type-value byte format used for device
 * messages. marshal sends the object through writeObject, which emits for each key a head from
 * ACKLVMessage.getBytes and then the value in DataOutputStream's big-endian form. unmarshal walks
 * a payload with a ByteBuffer, decodes each two-byte head with ACKLVMessage.getHead and reads the
 * value its type selects. Both directions share the type codes 0 to 9, and codes 8 and 9 carry a
 * two-byte length before their bytes.
 */
package com.bradalin.service;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Set;

public class ACKLVDeviceMsgMarshaller {
    public static final String TAG = ACKLVDeviceMsgMarshaller.class.getSimpleName();

    public static byte[] marshal(ACKLVObject acklvObject) throws Exception {
        // A null or key-less object yields null rather than an empty array, so callers must handle
        // null.
        if (acklvObject == null || acklvObject.getKeys().size() == 0)
            return null;
        ByteArrayOutputStream writeStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(writeStream);
        writeObject(dos, acklvObject);
        byte[] payload = writeStream.toByteArray();
        return payload;
    }

    /**
     * A null or empty payload returns a message whose object is null; in every case the code is
     * passed through unchanged.
     */
    public static ACDeviceMsg unmarshal(int code, byte[] payload) throws Exception {
        if(payload == null || payload.length == 0)
            return new ACDeviceMsg(code, null);
        ACKLVObject acklvObject = new ACKLVObject();
        ByteBuffer byteBuffer = ByteBuffer.wrap(payload);
        // Stops when fewer than two bytes remain, so a single trailing byte is ignored. A value
        // cut short by the end of the payload makes ByteBuffer throw BufferUnderflowException out
        // of this method.
        while (byteBuffer.remaining() >= 2) {
            byte[] keyType = ACKLVDeviceMsgMarshaller.get2Bytes(byteBuffer);
            ACKLVHead acklvHead = ACKLVMessage.getHead(keyType);
            // Type codes outside 0 to 9 add no entry and read nothing past the head, so parsing
            // continues at the next byte.
            switch (acklvHead.getType()) {
                case 0: // null
                    acklvObject.put(acklvHead.getKey(), null);
                    break;
                case 1: // boolean
                    byte bytetrue = byteBuffer.get();
                    boolean booleanVal = true;
                    // Only the byte 1 decodes as true; 0 or any other byte gives false, which fits
                    // writeBoolean writing 1 or 0.
                    if (bytetrue == 1)
                        booleanVal = true;
                    else
                        booleanVal = false;
                    acklvObject.put(acklvHead.getKey(), booleanVal);
                    break;
                case 2: // byte
                    Byte byteVal = byteBuffer.get();
                    acklvObject.put(acklvHead.getKey(), byteVal);
                    break;
                case 3: // short
                    // ByteBuffer reads big-endian by default, the same order DataOutputStream uses
                    // in writeObject.
                    Short shortVal = byteBuffer.getShort();
                    acklvObject.put(acklvHead.getKey(), shortVal);
                    break;
                case 4: // int
                    Integer integerVal = byteBuffer.getInt();
                    acklvObject.put(acklvHead.getKey(), integerVal);
                    break;
                case 5: // long
                    Long longVal = byteBuffer.getLong();
                    acklvObject.put(acklvHead.getKey(), longVal);
                    break;
                case 6: // float
                    Float floatVal = byteBuffer.getFloat();
                    acklvObject.put(acklvHead.getKey(), floatVal);
                    break;
                case 7: // double
                    Double doubleVal = byteBuffer.getDouble();
                    acklvObject.put(acklvHead.getKey(), doubleVal);
                    break;
                case 8: // UTF-8 string with 2-byte length
                    BigInteger bigIntegerlen = new BigInteger(ACKLVDeviceMsgMarshaller.get2Bytes(byteBuffer));
                    // The two length bytes are read as a signed number and masked back into 0 to
                    // 65535. Bytes 0x00 0x05 give 5, and bytes 0x80 0x00 give -32768, which &
                    // 0xFFFF turns into 32768.
                    int intlen = bigIntegerlen.shortValue() & 0xFFFF;
                    byte[] strbytes = new byte[intlen];
                    for (int i = 0; i < intlen; i++) {
                        strbytes[i] = byteBuffer.get();
                    }
                    // The string is decoded as UTF-8 from exactly the length-counted bytes copied
                    // above, so the length is a byte count, not a character count.
                    String strVal = new String(strbytes, "UTF-8");
                    acklvObject.put(acklvHead.getKey(), strVal);
                    break;
                case 9: // byte array with 2-byte length
                    BigInteger bigIntegervlen = new BigInteger(ACKLVDeviceMsgMarshaller.get2Bytes(byteBuffer));
                    int intvlen = bigIntegervlen.shortValue() & 0xFFFF;
                    byte[] fullbytes = new byte[intvlen];
                    for (int i = 0; i < intvlen; i++) {
                        fullbytes[i] = byteBuffer.get();
                    }
                    acklvObject.put(acklvHead.getKey(), fullbytes);
                    break;
            }
        }
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(code, acklvObject);
        return acDeviceMsg;
    }

    /**
     * Advances the buffer by two bytes and returns them in read order.
     */
    public static byte[] get2Bytes(ByteBuffer byteBuffer) {
        byte[] typebytes = new byte[2];
        typebytes[0] = byteBuffer.get();
        typebytes[1] = byteBuffer.get();
        return typebytes;
    }

    public static void writeObject(DataOutputStream dos, ACKLVObject acklvObject) throws Exception {
        Set<Integer> keys = acklvObject.getKeys();
        if (keys == null || keys.size() == 0) {
            // An empty object is written as a single head with key 0 and type 0. marshal never
            // reaches this branch because it returns null first.
            byte[] writeBytes = ACKLVMessage.getBytes(0, 0);
            dos.write(writeBytes);
            return;
        }
        for (Integer key : keys) {
            Object value = acklvObject.get(key);
            if (value == null) {
                // A null value becomes a bare head with type 0 and no value bytes, which unmarshal
                // turns back into a null entry.
                byte[] writeBytes = ACKLVMessage.getBytes(key, 0);
                dos.write(writeBytes);
                continue;
            }
            // A value of any class not handled below writes nothing, not even a head, so it is
            // dropped from the payload.
            if (value instanceof Boolean) {
                Boolean booleanVal = (Boolean) value;
                byte[] writeBytes = ACKLVMessage.getBytes(key, 1);
                dos.write(writeBytes);
                dos.writeBoolean(booleanVal);
            } else if (value instanceof Byte) {
                Byte byteVal = (Byte) value;
                byte[] writeBytes = ACKLVMessage.getBytes(key, 2);
                dos.write(writeBytes);
                dos.writeByte(byteVal);
            } else if (value instanceof Short) {
                Short shortVal = (Short) value;
                byte[] writeBytes = ACKLVMessage.getBytes(key, 3);
                dos.write(writeBytes);
                dos.writeShort(shortVal);
            } else if (value instanceof Integer) {
                Integer integerVal = (Integer) value;
                byte[] writeBytes = ACKLVMessage.getBytes(key, 4);
                dos.write(writeBytes);
                dos.writeInt(integerVal);
            } else if (value instanceof Long) {
                Long longVal = (Long) value;
                byte[] writeBytes = ACKLVMessage.getBytes(key, 5);
                dos.write(writeBytes);
                dos.writeLong(longVal);
            } else if (value instanceof Float) {
                Float floatVal = (Float) value;
                byte[] writeBytes = ACKLVMessage.getBytes(key, 6);
                dos.write(writeBytes);
                dos.writeFloat(floatVal);
            } else if (value instanceof Double) {
                Double doubleVal = (Double) value;
                byte[] writeBytes = ACKLVMessage.getBytes(key, 7);
                dos.write(writeBytes);
                dos.writeDouble(doubleVal);
            } else if (value instanceof String) {
                String strVal = (String) value;
                // The length handed to the head is the UTF-8 byte count, not the character count:
                // "é" is one character but 2 bytes.
                byte[] bytes = strVal.getBytes("UTF-8");
                byte[] writeBytes = ACKLVMessage.getBytes(key, 8, bytes.length);
                dos.write(writeBytes);
                dos.write(bytes);
            } else if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                // Byte arrays are written raw after a head carrying their length, and unmarshal
                // reads them back as type 9.
                byte[] writeBytes = ACKLVMessage.getBytes(key, 9, bytes.length);
                dos.write(writeBytes);
                dos.write(bytes);
            }
        }
    }
}
