/*
 * Round-trips values through ACObjectMarshaller and ACKLVDeviceMsgMarshaller with no network
 * involved. The class runs under Robolectric with a plain Application, so no cloud or app setup is
 * needed. It pins down how value types come back after a JSON round trip. It also checks the exact
 * KLV byte layout of a device message.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACKLVDeviceMsgMarshaller;
import com.bradalin.service.ACKLVObject;
import com.bradalin.service.ACObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The wire rules the cloud jobs rest on: ACObject values through the JSON marshaller, and the KLV
 * layout of device messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MarshallerTest {

    @Test
    public void objectValuesComeBackTyped() throws Exception {
        ACObject inner = new ACObject();
        inner.put("name", "Balcony");
        ACObject o = new ACObject();
        o.put("count", 5);
        o.put("temperature", 21.5);
        o.put("online", true);
        o.put("room", inner);
        o.add("rooms", inner);
        o.put("empty", new java.util.ArrayList<Object>());

        ACObject back = new ACObject();
        // Marshals to JSON and unmarshals into a fresh object, so every check below reads values
        // that went through the wire form.
        ACObjectMarshaller.unmarshal(back, ACObjectMarshaller.marshal(o));
        // A whole number comes back as Long (5L) and getInt narrows it, while 21.5 comes back as a
        // Double.
        assertEquals(5L, back.get("count"));
        assertEquals(5, back.getInt("count"));
        assertEquals(21.5, back.get("temperature"));
        assertTrue(back.getBoolean("online"));
        assertEquals("Balcony", back.getACObject("room").getString("name"));
        // A nested object inside a list comes back equal to the original inner object.
        assertEquals(inner, back.<ACObject>getList("rooms").get(0));
        assertTrue(back.getList("empty").isEmpty());
        // A missing key gives 0 from getLong and null from getString, not an exception.
        assertEquals(0L, back.getLong("missing"));
        assertNull(back.getString("missing"));
    }

    @Test
    public void klvEntriesHaveTwoByteHeads() throws Exception {
        ACKLVObject klv = new ACKLVObject();
        klv.put(1, true);
        klv.put(2, "hi");
        klv.put(300, (short) 7);
        byte[] bytes = ACKLVDeviceMsgMarshaller.marshal(klv);
        // Each entry starts with a two-byte head and appears in the order the entries were put.
        // The boolean's value is one byte. The string has a two-byte length of 2 before 'h' and
        // 'i'. The short is the two bytes 0 and 7.
        assertArrayEquals(new byte[]{0x00, 0x11, 1, 0x00, 0x28, 0, 2, 'h', 'i', 0x12, (byte) 0xC3, 0, 7}, bytes);
        // The message code 9 is passed in separately; it is not read from the bytes.
        ACDeviceMsg msg = ACKLVDeviceMsgMarshaller.unmarshal(9, bytes);
        ACKLVObject back = (ACKLVObject) msg.getContent();
        assertEquals(9, msg.getCode());
        assertEquals("hi", back.get(2));
        // The short comes back as a Short, so comparing against a cast short succeeds.
        assertEquals((short) 7, back.get(300));
    }
}
