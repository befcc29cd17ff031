/*
 * Tests AC.bindMgr() against the CloudHost. Each test logs in, registers a device on the host
 * under a subdomain, creates a group, binds the device into it and sends it messages. The first
 * test also covers the marshaller rules for raw byte payloads and KLV objects, device state kept
 * across messages, and the offline path. The second test checks that a subdomain containing '&'
 * still reaches the device.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDevice;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceMsgMarshaller;
import com.bradalin.service.ACException;
import com.bradalin.service.ACKLVObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Binding a device into a group through AC.bindMgr() and controlling it with KLV messages.
 */
@RunWith(RobolectricTestRunner.class)
public class BindTest extends CloudTestBase {

    @Test
    public void bindAndControlDevice() throws Exception {
        login("13800000001", "pw");
        // Registered on the host with subdomain "weather", id 7 and this physical id; the bind
        // below must use the same subdomain and physical id.
        cloud.addDevice("weather", 7, "ABCDEF0123456789", "1-0-0");
        ACBindMgr bind = AC.bindMgr();
        Result<Long> group = new Result<>();
        bind.createGroup("Home", group);
        Result<ACDevice> device = new Result<>();
        // await(group) yields the new group id; later calls read group.value directly because it
        // is already set.
        bind.bindDevice("weather", await(group).value, "ABCDEF0123456789", 0, "Station", "", device);
        long deviceId = await(device).value.getDeviceId();
        Result<List<ACDevice>> list = new Result<>();
        bind.listDevices(group.value, list);
        assertEquals("Station", await(list).value.get(0).getName());

        // With no marshaller, a byte[] payload fails with MARSHALLER_EMPTY before any await, while
        // a KLV payload still goes through.
        bind.setDeviceMsgMarshaller(null);
        Result<ACDeviceMsg> unmarshalled = new Result<>();
        bind.sendToDevice("weather", deviceId, new ACDeviceMsg(68, new byte[]{1}), unmarshalled);
        assertEquals(ACException.MARSHALLER_EMPTY, unmarshalled.code());
        Result<ACDeviceMsg> klv = new Result<>();
        bind.sendToDevice("weather", deviceId, new ACDeviceMsg(68, new ACKLVObject()), klv);
        assertNull(await(klv).error);

        // Passes byte[] content through unchanged in both directions; KLV messages below still
        // come back as ACKLVObject with it set.
        bind.setDeviceMsgMarshaller(new ACDeviceMsgMarshaller() {
            @Override
            public byte[] marshal(ACDeviceMsg msg) {
                return (byte[]) msg.getContent();
            }

            @Override
            public ACDeviceMsg unmarshal(int code, byte[] payload) {
                return new ACDeviceMsg(code, payload);
            }
        });
        ACKLVObject light = new ACKLVObject();
        light.put(1, true);
        light.put(2, "blue");
        Result<ACDeviceMsg> first = new Result<>();
        // The first message sets keys 1 and 2 and is awaited, so the second message is sent after
        // it.
        bind.sendToDevice("weather", deviceId, new ACDeviceMsg(68, light), first);
        await(first);
        ACKLVObject level = new ACKLVObject();
        level.put(3, 80);
        Result<ACDeviceMsg> reply = new Result<>();
        bind.sendToDevice("weather", deviceId, new ACDeviceMsg(69, level), reply);
        // The reply to code 69 holds keys 1, 2 and 3, so the device kept the earlier values and
        // added key 3.
        ACKLVObject state = (ACKLVObject) await(reply).value.getContent();
        assertEquals(69, reply.value.getCode());
        assertEquals(Boolean.TRUE, state.get(1));
        assertEquals("blue", state.get(2));
        assertEquals(80, state.get(3));

        // Once the host marks the device offline, isDeviceOnline reports FALSE as a value, while
        // sending fails with 3007.
        cloud.setDeviceOnline("ABCDEF0123456789", false);
        Result<Boolean> online = new Result<>();
        bind.isDeviceOnline("weather", group.value, deviceId, online);
        assertEquals(Boolean.FALSE, await(online).value);
        Result<ACDeviceMsg> offline = new Result<>();
        bind.sendToDevice("weather", deviceId, new ACDeviceMsg(70, level), offline);
        assertEquals(3007, await(offline).code());
        assertEquals("device offline", offline.error.getMessage());
        // The failed send set only error and left value null.
        assertNull(offline.value);
    }

    @Test
    public void subDomainWithAmpersandReachesTheDevice() throws Exception {
        login("13800000018", "pw");
        // The '&' would split a URL query string if it were carried unescaped; a null error shows
        // the device was reached.
        cloud.addDevice("wind&rain", 8, "ABCDEF0123456788", "1-0-0");
        Result<Long> group = new Result<>();
        AC.bindMgr().createGroup("Home", group);
        Result<ACDevice> device = new Result<>();
        AC.bindMgr().bindDevice("wind&rain", await(group).value, "ABCDEF0123456788", 0, "Gauge", "", device);
        Result<ACDeviceMsg> reply = new Result<>();
        AC.bindMgr().sendToDevice("wind&rain", await(device).value.getDeviceId(), new ACDeviceMsg(68, new ACKLVObject()), reply);
        assertNull(await(reply).error);
    }
}
