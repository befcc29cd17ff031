package wificonfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the over-the-air part shared by the chip vendors' Wi-Fi configuration SDKs
 * (MediaTek, HF, MXCHIP, wifiprobe, SmartConfig, ESP-Touch stand-ins). Instead of hiding the
 * credentials in Wi-Fi frames it broadcasts "tag\nssid\npassword" (UTF-8) to UDP port PORT every
 * 500 ms, until stopped, until a device answers with its 16-byte physical id, or until the timeout.
 */
public class ConfigBroadcaster extends Thread {
    public static final int PORT = 8687;

    public interface Listener {
        void onDevice(String physicalId, String ip);

        void onTimeout();
    }

    private final byte[] data;
    private final long timeoutMs;
    private final Listener listener;
    private volatile boolean stopped;
    private DatagramSocket socket;

    public ConfigBroadcaster(String tag, String ssid, String password, long timeoutMs, Listener listener) {
        this.data = (tag + "\n" + ssid + "\n" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        this.timeoutMs = timeoutMs;
        this.listener = listener;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
            while (!stopped && System.currentTimeMillis() - start < timeoutMs) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("255.255.255.255"), PORT));
                byte[] buf = new byte[16];
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (listener != null) {
                    listener.onDevice(new String(buf, 0, answer.getLength()), answer.getAddress().getHostAddress());
                }
                return;
            }
            if (!stopped && listener != null) {
                listener.onTimeout();
            }
        } catch (Exception e) {
            // Closed by halt(), or no network.
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public void halt() {
        stopped = true;
        if (socket != null) {
            socket.close();
        }
    }
}
