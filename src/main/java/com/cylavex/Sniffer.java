/*
 * Sends a target name and a password to a listening device by encoding each octet into the
 * destination address of an empty multicast UDP packet, and listens on port 6001 for replies.
 * start converts both strings to one char per octet, picks a session key and launches a send
 * thread that loops over four packet kinds until stop sets the shared stopped flag. A receive
 * thread posts each datagram to ReceiveHandler, which checks the datagram's first byte against the
 * key. The singleton is created lazily without locking.
 */
package com.cylavex;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Random;

public class Sniffer {
    private static Sniffer instance = null;


    public static Sniffer getInstance()
    {
        if (instance == null)
            instance = new Sniffer();

        return instance;
    }


    public interface SniffCallback
    {
        public void onSniffed();
    }

    public interface AddressListener {
        void onAddressFound(String host);
    }


    /**
     * The send thread reuses this single instance and overwrites all five fields before each send.
     */
    private class PacketHeader
    {
        public byte type;
        public byte index;
        public byte flags;
        public byte length;
        public byte checksum;


        // encodes the header as the multicast address 224.flags.length.checksum
        public String toAddress()
        {
            byte[] data = new byte[4];

            data[3] = checksum;
            data[2] = length;
            data[1] = flags;
            data[0] = (byte) 0xE0;

            InetAddress addr = null;
            try {
                addr = InetAddress.getByAddress(data);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            // getByAddress without a host name prints as "/a.b.c.d", so substring(1) drops the
            // slash.
            return addr.toString().substring(1);
        }
    }

    private static String TAG = "Sniffer";
    private SendThread sendThread;
    private ReceiveThread receiveThread;
    private Handler handler;
    private String targetName;
    /**
     * Each length packet is sent this many times per cycle, while each data octet is sent once.
     */
    private static int repeatCount = 5;
    /**
     * Written by start and stop on the caller's thread and read by the send loop, hence volatile.
     */
    private volatile Boolean stopped;
    private static char xorKey = 0x77;
    private static int port = 8000;
    private PacketHeader header;
    private String secret;
    private UdpHelper udpHelper;
    AddressListener listener;
    /**
     * Random value in 1..50 chosen on each start; it is carried as the extra payload length of the
     * name-length packet and is expected as the first byte of a reply.
     */
    int sessionKey;


    private Sniffer()
    {
        // Handler() binds to the current thread's Looper, so the first getInstance call must come
        // from a thread that has one.
        handler = new ReceiveHandler(this);
        header = new PacketHeader();
        udpHelper = UdpHelper.getInstance();
        receiveThread = new ReceiveThread();
    }

    public static String getVersion()
    {
        return "V1.1";
    }


    public void setListener(AddressListener l)
    {
        listener = l;
    }


    public void start(String target, String password)
    {
        if (target == null)
            return;

        if (password == null)
            password = "";

        // One char per UTF-8 byte, so lengths and the sent values are the octets
        targetName = new String(target.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1"));
        secret = new String(password.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1"));
        Random generator = new Random();
        // Example: nextInt() of 123 gives 123 % 50 + 1 = 24, so the name-length packets carry 64
        // bytes.
        sessionKey = Math.abs(generator.nextInt()) % 50 + 1;

        if (sendThread == null) {
            sendThread = new SendThread();
        }

        // A finished thread cannot be restarted, so TERMINATED creates a new one and falls through
        // to NEW to start it; a thread that is still running is only logged.
        switch (sendThread.getState()) {
            case TERMINATED:
                sendThread = new SendThread();
            case NEW:
                stopped = false;
                sendThread.start();
                break;

            default:
                Log.e(TAG, "The sending thread is in state " + sendThread.getState().toString());
                break;
        }

        // The receiver uses the same fall-through; if it is still running, start returns here.
        switch (receiveThread.getState()) {
            case TERMINATED:
                receiveThread = new ReceiveThread();
            case NEW:
                break;

            default:
                Log.e(TAG, "The recving thread is in state " + receiveThread.getState().toString());
                return;
        }

        receiveThread.start();
    }


    public void stop()
    {
        stopped = true;
        receiveThread.halt();
    }


    class ReceiveThread extends  Thread
    {
        private DatagramSocket socket;
        private volatile boolean need_recv;


        public void halt()
        {
            need_recv = false;
        }


        @Override
        public void run()
        {
            while (need_recv) {
                // A fresh buffer for each packet, because the packet is handed to the handler
                // thread and a reused buffer would be overwritten by the next receive.
                byte[] buf = new byte[1024];
                try {
                    DatagramPacket pack = new DatagramPacket(buf, buf.length);
                    socket.receive(pack);
                    if (listener != null) {
                        handler.sendMessage(handler.obtainMessage(ReceiveHandler.RECEIVED, pack));
                    }
                } catch (SocketTimeoutException e) {

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            if (socket != null) {
                socket.close();
                socket = null;
            }
        }

        @Override
        public void start()
        {
            // The flag is set before super.start so the run loop begins; if binding port 6001
            // fails, start returns without starting the thread.
            need_recv = true;

            if (socket == null) {
                try {
                    socket = new DatagramSocket(6001);
                    // The one-second timeout lets the loop recheck need_recv, so halt takes effect
                    // within about a second.
                    socket.setSoTimeout(1000);
                } catch (SocketException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }

            super.start();
        }
    }


    class SendThread extends Thread
    {

        @Override
        public void run()
        {
            if (targetName == null || secret == null)
                return;

            // Indices must fit in the five low bits of flags, so at most 32 octets; longer input
            // ends the thread without sending anything.
            if (targetName.length() > 32 || secret.length() > 32)
                return;

            while (!stopped) {
                int i;
                byte[] bytes;


                {
                    // Type 0 announces the name length; flags pack the type into the top three
                    // bits and the index into the low five.
                    header.type = 0x00;
                    header.index = 0x00;
                    header.flags = (byte) ((header.type << 5) | (header.index & 0x1F));
                    header.length = (byte) targetName.length();
                    // Example: flags 0 and name length 5 give 0 ^ 5 ^ 0x77 = 0x72, so the address
                    // is 224.0.5.114.
                    header.checksum = (byte) (header.flags ^ header.length ^ xorKey);

                    header.toAddress();

                    String s;
                    // the payload length carries the session key
                    bytes = new byte[40 + sessionKey];
                    s = new String(bytes);
                    bytes = s.getBytes();
                    for( i = 0; i < repeatCount; i++)
                        udpHelper.send(s, header.toAddress(), port);
                }


                {
                    header.type = 0x01;
                    // Type 1 sends one packet per name octet; for index 2 holding 'A' (65), flags
                    // = (1 << 5) | 2 = 34 and checksum = 34 ^ 65 ^ 0x77 = 20, giving 224.34.65.20.
                    for (i = 0; i < targetName.length(); i++) {
                        header.index = (byte) i;
                        header.flags = (byte) ((header.type << 5) | (header.index & 0x1F));
                        // After the ISO-8859-1 conversion each char holds one octet 0..255, so the
                        // cast keeps the original UTF-8 byte.
                        header.length = (byte) targetName.charAt(i);
                        header.checksum = (byte) (header.flags ^ header.length ^ xorKey);

                        header.toAddress();

                        String s;
                        bytes = new byte[40];
                        s = new String(bytes);
                        udpHelper.send(s, header.toAddress(), port);
                    }
                }


                {
                    // Type 2 announces the password length; it is repeated like the name length,
                    // but with a plain 40-byte payload.
                    header.type = 0x02;
                    header.index = 0x00;
                    header.flags = (byte) ((header.type << 5) | (header.index & 0x1F));
                    header.length = (byte) secret.length();
                    header.checksum = (byte) (header.flags ^ header.length ^ xorKey);

                    header.toAddress();

                    String s;
                    bytes = new byte[40];
                    s = new String(bytes);
                    for (i = 0; i < repeatCount; i++)
                        udpHelper.send(s, header.toAddress(), port);
                }


                {
                    // Type 3 sends the password octets in the same per-index form as type 1.
                    header.type = 0x03;
                    for (i = 0; i < secret.length(); i++) {
                        header.index = (byte) i;
                        header.flags = (byte) ((header.type << 5) | (header.index & 0x1F));
                        header.length = (byte) secret.charAt(i);
                        header.checksum = (byte) (header.flags ^ header.length ^ xorKey);

                        header.toAddress();

                        String s;
                        bytes = new byte[40];
                        s = new String(bytes);
                        udpHelper.send(s, header.toAddress(), port);
                    }
                }

                try {
                    // Short pause between full cycles; the loop repeats until stopped is true.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
