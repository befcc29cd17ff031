/*
 * Tests device activation through AC.deviceActivator over real sockets, with Robolectric's Wi-Fi
 * shadows reporting a connection to the "home" network. The @Before method sets up that Wi-Fi
 * state, activate starts a fresh WifiDevice for each run after stopping any previous one, and
 * @After stops the last device. Other tests cover the list session, UTF-8 network names, the token
 * decode, and the RAK sender's reply handling and shutdown.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bradalin.hosts.WifiDevice;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;
import com.cymenex.DeviceActivator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi device activation for every chip type. The in-tree encoders (3, 4, 7) really send
 * their multicast packets, which configure the device stand-in; the vendor types go through their
 * SDK stand-ins. Type 5's packets can't be heard on this machine (see WifiDevice), so its device
 * announces itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivatorTest extends CloudTestBase {
    /**
     * The physical id the device reports, which every bind result must echo.
     */
    private static final String ID = "WO01020304050607";
    private WifiDevice device;

    @Before
    public void wifi() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        // Gives the activator a DhcpInfo and an empty scan list to read from the WifiManager
        // shadow.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
    }

    @After
    public void stopDevice() {
        // device is null in tests that never create one.
        if (device != null) {
            device.stop();
        }
    }

    /**
     * Stops the previous device first, so each type in a loop talks to a new device.
     */
    private Result<ACDeviceBind> activate(int type, long majorDomainId, int timeoutMs) throws Exception {
        if (device != null) {
            device.stop();
        }
        // Every device uses subdomain id 9 and a bind string that includes the type.
        device = new WifiDevice(majorDomainId, 9, ID, "bind-" + type);
        device.start();
        if (type == 3 || type == 4 || type == 7) {
            // Prepares the device to decode this type's packets; it records the password they
            // carry, which the test checks later.
            device.expectEncoded(type, "home", "pass1234");
        }
        Result<ACDeviceBind> bound = new Result<>();
        // A device that never answers within timeoutMs ends in TIMEOUT, as
        // otherMajorDomainIsIgnored checks.
        AC.deviceActivator(type).startAbleLink("home", "pass1234", ID, timeoutMs, bound);
        if (type == 5) {
            // Gives startAbleLink time to start before the device announces itself.
            Thread.sleep(200);
            device.announce();
        }
        return await(bound);
    }

    @Test
    public void everyChipTypeActivates() throws Exception {
        // Covers every int from DEVICE_MTK to DEVICE_ESP8266 inclusive, so each value in that
        // range must be a valid type.
        for (int type = AC.DEVICE_MTK; type <= AC.DEVICE_ESP8266; type++) {
            Result<ACDeviceBind> result = activate(type, MAJOR_DOMAIN_ID, 8000);
            assertNull("type " + type, result.error);
            ACDeviceBind bind = result.value;
            assertEquals("type " + type, ID, bind.getPhysicalDeviceId());
            assertEquals(9, bind.getSubDomainId());
            // Type 5's device is reached by announce, not by decoded packets, so there is no
            // password to compare.
            if (type != 5) {
                assertEquals("type " + type, "pass1234", device.password());
            }
        }
    }

    @Test
    public void otherMajorDomainIsIgnored() throws Exception {
        // The device is in major domain + 1, so it is never accepted and the 1.5 s limit runs out.
        assertEquals(ACException.TIMEOUT, activate(AC.DEVICE_HF, MAJOR_DOMAIN_ID + 1, 1500).code());
    }

    @Test
    public void listSessionAfterAFindStillTimesOut() throws Exception {
        // Not started: it is reached only through announce.
        device = new WifiDevice(MAJOR_DOMAIN_ID, 9, ID, "bind-list");
        ACDeviceActivator activator = AC.deviceActivator();
        Result<List<ACDeviceBind>> found = new Result<>();
        // This overload takes no device id and reports a list of binds.
        activator.startAbleLink("home", "pass1234", 8000, found);
        device.announce();
        assertEquals(ID, await(found).value.get(0).getPhysicalDeviceId());
        // With the session stopped and the device gone, a second session on the same activator
        // must time out rather than return the earlier find.
        activator.stopAbleLink();
        device.stop();
        Result<List<ACDeviceBind>> none = new Result<>();
        activator.startAbleLink("home", "pass1234", 500, none);
        assertEquals(ACException.TIMEOUT, await(none).code());
    }

    @Test
    public void nonAsciiNetworkNameGoesAsUtf8() throws Exception {
        for (int type : new int[]{AC.DEVICE_MARVELL, AC.DEVICE_QCA4004, AC.DEVICE_RAK}) {
            if (device != null) {
                device.stop();
            }
            device = new WifiDevice(MAJOR_DOMAIN_ID, 9, ID, "bind-utf8");
            device.start();
            device.expectEncoded(type, "caf\u00e9", "p\u00e4ss1234");
            Result<ACDeviceBind> bound = new Result<>();
            // The same non-ASCII name and password go to expectEncoded and here, so a null error
            // shows the device decoded them as sent.
            AC.deviceActivator(type).startAbleLink("caf\u00e9", "p\u00e4ss1234", ID, 8000, bound);
            assertNull("type " + type, await(bound).error);
        }
    }

    @Test
    public void murataReplyDecodesToItsToken() {
        // The bytes are read big-endian: 0, 0, 0, 42 gives 42.
        assertEquals(42, DeviceActivator.decodeInt(new byte[]{0, 0, 0, 42}));
    }

    @Test
    public void rakReplyIsKeptUntilTaken() throws Exception {
        InetAddress group = InetAddress.getByName("228.4.5.6");
        // Joins the multicast group and port the RAK sender uses for its rounds, so the test can
        // count them.
        MulticastSocket rounds = new MulticastSocket(new InetSocketAddress(group, 12345));
        rounds.joinGroup(group);
        // A 5 s receive timeout makes the test fail rather than hang if the rounds stop.
        rounds.setSoTimeout(5000);
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_RAK);
        activator.startAbleLink("home", "pass1234", ID, 8000, new Result<ACDeviceBind>());
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        // The first packet shows the sender is running before the reply is sent.
        rounds.receive(packet);
        byte[] reply = "ok".getBytes();
        DatagramSocket answer = new DatagramSocket();
        // The reply goes to loopback port 25000, the port the last test blocks to take away the
        // sender's reply socket.
        answer.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 25000));
        answer.close();
        // Each round opens with two 20-byte packets: three rounds later the reply has been read
        // and a later read has come back empty.
        for (int starts = 0; starts < 6; ) {
            rounds.receive(packet);
            starts += packet.getLength() == 20 ? 1 : 0;
        }
        rounds.close();
        // takePayload still returns the reply after later reads came back empty, so an empty read
        // does not replace a stored payload.
        assertArrayEquals(reply, activator.multicastSender.takePayload());
        activator.stopAbleLink();
    }

    @Test
    public void rakActivationStopsWhenNeverStarted() throws Exception {
        final ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_RAK);
        // stopAbleLink runs on its own thread, so a hang shows up as a live thread after 5 s
        // instead of a stuck test.
        Thread stop = new Thread(new Runnable() {
            @Override
            public void run() {
                activator.stopAbleLink();
            }
        });
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    @Test
    public void rakActivationWithItsReplyPortTakenStopsTicking() throws Exception {
        // Holding port 25000 keeps the activator from opening its reply socket there.
        DatagramSocket leftover = new DatagramSocket(25000);
        try {
            assertNull(activate(AC.DEVICE_RAK, MAJOR_DOMAIN_ID, 8000).error);
            // Duration.ZERO means the main looper has no task left scheduled once the bind is
            // done.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        } finally {
            // Released in finally, so the port is free for later tests even when an assertion
            // fails.
            leftover.close();
        }
    }
}
