package com.bradalin.hosts;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a Wi-Fi device on the phone's network (hardware), on this machine's UDP ports.
 * - Local discovery: answers the 8-byte search head (code 1) on UDP 8688 with code 2 and its
 *   fields (ACDeviceNoNetManager's exchange).
 * - Configuration through a vendor SDK stand-in: takes "tag\nssid\npassword" on UDP 8687, answers
 *   the sender with its physical id, and is then configured.
 * - Configuration through an in-tree encoder: expectEncoded(chipType, ssid, password) joins the
 *   multicast groups the encoder of that chip type (3 pelrenia, 4 cylavex, 7 udp.broadcast) sends
 *   for those credentials; once every one of them has brought a packet, the device is configured.
 *   (The type 5 encoder sends from the same port it sends to, so no listener on this machine can
 *   share that port; it is not expected here.)
 * Once configured it announces itself 5 times, 100 ms apart, to UDP 8689 by broadcast: 64 bytes
 * of ACMessageHead (code 3), majorDomainId (6 bytes), subDomainId (2), physical id (16) and bind
 * code (32). announce() does the same on demand; stop() ends the announcing.
 */
public class WifiDevice {
    private final long majorDomainId;
    private final long subDomainId;
    private final String physicalDeviceId;
    private final String bindCode;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private volatile String ssid;
    private volatile String password;

    public WifiDevice(long majorDomainId, long subDomainId, String physicalDeviceId, String bindCode) {
        this.majorDomainId = majorDomainId;
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
        this.bindCode = bindCode;
    }

    public String ssid() {
        return ssid;
    }

    public String password() {
        return password;
    }

    private byte[] message(int code) {
        byte[] msg = new byte[64];
        msg[0] = 1;
        msg[3] = (byte) code;
        msg[5] = 56;
        for (int i = 0; i < 6; i++) {
            msg[8 + i] = (byte) (majorDomainId >> (8 * (5 - i)));
        }
        msg[14] = (byte) (subDomainId >> 8);
        msg[15] = (byte) subDomainId;
        byte[] id = physicalDeviceId.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(id, 0, msg, 16, Math.min(16, id.length));
        byte[] code32 = bindCode.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(code32, 0, msg, 32, Math.min(32, code32.length));
        return msg;
    }

    private synchronized DatagramSocket open(DatagramSocket socket) {
        sockets.add(socket);
        return socket;
    }

    private void serve(final DatagramSocket socket, final boolean config) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[512];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                        if (config) {
                            String[] parts = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).split("\n", 3);
                            byte[] id = physicalDeviceId.getBytes(StandardCharsets.UTF_8);
                            socket.send(new DatagramPacket(id, id.length, packet.getSocketAddress()));
                            configured(parts[1], parts[2]);
                        } else if (packet.getLength() >= 8 && buf[3] == 1) {
                            byte[] answer = message(2);
                            socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                        }
                    } catch (Exception e) {
                        // closed by stop()
                    }
                }
            }
        }).start();
    }

    /**
     * Starts the discovery answer (UDP 8688) and the vendor configuration listener (UDP 8687).
     */
    public void start() throws Exception {
        for (int port : new int[]{8688, 8687}) {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            serve(open(socket), port == 8687);
        }
    }

    private synchronized void configured(String ssid, String password) {
        if (this.ssid == null) {
            this.ssid = ssid;
            this.password = password;
            announce();
        }
    }

    public void announce() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramSocket socket = open(new DatagramSocket());
                    socket.setBroadcast(true);
                    byte[] msg = message(3);
                    for (int i = 0; i < 5 && !socket.isClosed(); i++) {
                        socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("255.255.255.255"), 8689));
                        Thread.sleep(100);
                    }
                    socket.close();
                } catch (Exception e) {
                    // closed by stop(): a stopped device announces no more
                }
            }
        }).start();
    }

    public void expectEncoded(int chipType, final String ssid, final String password) throws Exception {
        List<String> groups = new ArrayList<>();
        int port;
        byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] p = password.getBytes(StandardCharsets.UTF_8);
        switch (chipType) {
            case 3: // pelrenia: preamble "EZPR22", then length, CRC32 and byte pairs of ssid and password
                port = 5500;
                String pre = "EZPR22";
                for (int i = 0; i < 3; i++) {
                    groups.add("226." + (0x78 | i) + "." + (int) pre.charAt(2 * i + 1) + "." + (int) pre.charAt(2 * i));
                }
                pelreniaBlock(groups, 0x40, s);
                pelreniaBlock(groups, 0, p);
                break;
            case 4: // cylavex: 224.F.L.C, F = type << 5 | index, C = F ^ L ^ 0x77
                port = 8000;
                cylavex(groups, 0, 0, s.length);
                for (int i = 0; i < s.length; i++) {
                    cylavex(groups, 1, i, s[i]);
                }
                cylavex(groups, 2, 0, p.length);
                for (int i = 0; i < p.length; i++) {
                    cylavex(groups, 3, i, p[i]);
                }
                break;
            case 7: // udp.broadcast: password, 0, ssid, AES-128-ECB with a zero key, two bytes per group
                port = 12345;
                byte[] plain = new byte[(p.length + 1 + s.length + 15) / 16 * 16];
                System.arraycopy(p, 0, plain, 0, p.length);
                System.arraycopy(s, 0, plain, p.length + 1, s.length);
                Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
                byte[] e = aes.doFinal(plain);
                groups.add("228.4.5.6");
                for (int i = 1; i <= e.length / 2; i++) {
                    groups.add("228." + i + "." + (e[2 * i - 2] & 0xFF) + "." + (e[2 * i - 1] & 0xFF));
                }
                break;
            default:
                throw new IllegalArgumentException("no encoder expected for chip type " + chipType);
        }
        final int[] missing = {groups.size()};
        for (String group : groups) {
            final InetAddress address = InetAddress.getByName(group);
            final MulticastSocket socket = new MulticastSocket(new InetSocketAddress(address, port));
            socket.joinGroup(address);
            open(socket);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        socket.receive(new DatagramPacket(new byte[2048], 2048));
                        synchronized (missing) {
                            if (--missing[0] == 0) {
                                configured(ssid, password);
                            }
                        }
                    } catch (Exception e) {
                        // closed by stop()
                    }
                }
            }).start();
        }
    }

    private static void pelreniaBlock(List<String> groups, int base, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        int c = (int) crc.getValue();
        groups.add("226." + base + "." + data.length + "." + data.length);
        groups.add("226." + (base | 1) + "." + ((c >> 8) & 0xFF) + "." + (c & 0xFF));
        groups.add("226." + (base | 2) + "." + ((c >> 24) & 0xFF) + "." + ((c >> 16) & 0xFF));
        for (int i = 0; i < data.length; i += 2) {
            groups.add("226." + (base | (3 + i / 2)) + "." + (i + 1 < data.length ? data[i + 1] & 0xFF : 0) + "." + (data[i] & 0xFF));
        }
    }

    private static void cylavex(List<String> groups, int type, int index, int length) {
        int flags = (type << 5) | (index & 0x1F);
        groups.add("224." + flags + "." + (length & 0xFF) + "." + ((flags ^ length ^ 0x77) & 0xFF));
    }

    public synchronized void stop() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
        sockets.clear();
    }
}
