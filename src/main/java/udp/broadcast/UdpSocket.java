/*
 * Thin wrapper over a DatagramSocket bound to a fixed local port. It turns every I/O failure into
 * a false or null return instead of an exception.
 */
package udp.broadcast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UdpSocket {
    DatagramSocket socket;

    /**
     * If binding fails, socket stays null. Later calls then report failure through their catch
     * blocks, or in the case of close do nothing.
     */
    public UdpSocket(int port) {
        try {
            this.socket = new DatagramSocket(port);
        } catch (Exception e) {
        }
    }

    public boolean connect(String host, int port) {
        boolean bOk = true;
        try {
            this.socket.connect(new InetSocketAddress(host, port));
        } catch (Exception e) {
            bOk = false;
        }
        return bOk;
    }

    public boolean sendTo(byte[] data, String host, int port) {
        boolean bOk = true;
        DatagramPacket packet = new DatagramPacket(data, data.length);
        try {
            packet.setAddress(InetAddress.getByName(host));
            packet.setPort(port);
            this.socket.send(packet);
        } catch (Exception e) {
            bOk = false;
        }
        return bOk;
    }

    public boolean send(byte[] data) {
        boolean bOk = true;
        DatagramPacket packet = new DatagramPacket(data, data.length);
        try {
            this.socket.send(packet);
        } catch (Exception e) {
            bOk = false;
        }
        return bOk;
    }

    /**
     * Sends only the first length bytes of data. The packet carries no address, so the socket must
     * already be connected. MulticastSender varies only this length, never the contents.
     */
    public boolean sendWithLength(byte[] data, int length) {
        boolean bOk = true;
        DatagramPacket packet = new DatagramPacket(data, length);
        try {
            this.socket.send(packet);
        } catch (Exception e) {
            bOk = false;
        }
        return bOk;
    }

    /**
     * The timeout is in milliseconds, and zero would mean blocking forever.
     */
    public boolean setTimeout(int millis) {
        try {
            this.socket.setSoTimeout(millis);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads one datagram into a 1200-byte buffer and returns an exact-length copy, so longer
     * datagrams are truncated. A timeout, an empty datagram or any error all yield null.
     */
    public byte[] receive() {
        byte[] data = new byte[1200];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        try {
            this.socket.receive(packet);
            if (packet.getLength() <= 0) {
                return null;
            }
            byte[] payload = new byte[packet.getLength()];
            System.arraycopy(packet.getData(), 0, payload, 0, payload.length);
            return payload;
        } catch (Exception e) {
            return null;
        }
    }

    public void close() {
        if (this.socket != null) {
            this.socket.close();
        }
    }
}
