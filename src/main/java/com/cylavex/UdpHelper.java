/*
 * Wraps UDP sending for the package. A singleton created eagerly owns a broadcast-enabled socket
 * for one-way sends, and sendWithReply runs a request and reply on its own socket inside an
 * AsyncTask, reporting through ScanCallback. broadcastAddress derives the Wi-Fi subnet broadcast
 * address from DHCP data.
 */
package com.cylavex;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class UdpHelper
{
    private static final UdpHelper instance = new UdpHelper();
    /**
     * Stays null if creation failed in the constructor; send reuses it for every packet.
     */
    private DatagramSocket socket = null;
    private ExecutorService pool;

    private UdpHelper()
    {
        pool = Executors.newCachedThreadPool();
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public static UdpHelper getInstance()
    {
        return instance;
    }

    public static InetAddress broadcastAddress(WifiManager wm)
            throws IOException
    {

        DhcpInfo di = wm.getDhcpInfo();

        if (di != null) {
            int broadCastIntValue = di.ipAddress & di.netmask | ~di.netmask;
            byte[] broadCastIpAddress = new byte[4];
            for ( int k = 0; k < 4; k++)
                broadCastIpAddress[k] = (byte) ((broadCastIntValue >> k * 8) & 0xFF);
            return InetAddress.getByAddress(broadCastIpAddress);
        }


        Log.e("UDPHelper", "Could not get dhcp info");
        // Callers get null instead of an exception when the Wi-Fi manager has no DHCP info.
        return null;

    }



    public interface ScanCallback
    {
        public void onResult(String s);
        public void onTimeout();
        public void onError();
    }

    public void send(String msg, String host, int port)
    {
        InetAddress address = null;
        try {
            // A host that cannot be resolved drops the message after the trace is printed.
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return;
        }

        // The length is the char count, which equals the byte count for the single-byte chars that
        // Sniffer sends.
        int len = msg.length();
        DatagramPacket pack = new DatagramPacket(msg.getBytes(), len, address, port);

        try {
            socket.send(pack);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendWithReply(String msg, String host, int port, ScanCallback callback, int timeout)
    {
        try {
            // Multicast targets are refused because this path waits for one reply; a resolution
            // failure is only printed, and the task still starts.
            if (InetAddress.getByName(host).isMulticastAddress()) {
                Log.e("", "Calling _send_ on an multicast address is not allowed");
                return;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // From API 11 AsyncTask.execute runs tasks one at a time, so the cached pool lets several
        // exchanges wait for replies in parallel.
        if (Build.VERSION.SDK_INT >= 11)
            new SendTask(msg, host, port, callback).executeOnExecutor(pool);
        else
            new SendTask(msg, host, port, callback).execute();
    }



    class SendTask extends AsyncTask<Void, Void, Void>
    {

        private String message;
        private String host;
        private int port;
        private ScanCallback callback;

        public SendTask(String msg, String host, int port, ScanCallback cb)
        {
            this.host = host;
            this.port = port;
            this.message = msg;
            this.callback = cb;
        }


        private Void sendAndReceive()
        {
            InetAddress receiver = null;
            try {
                receiver = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            DatagramSocket sock = null;
            try {
                sock = new DatagramSocket();
                // Each exchange uses a new socket with a fixed three-second receive timeout.
                sock.setSoTimeout(3*1000);
            } catch (SocketException e) {
                e.printStackTrace();
                return null;
            }


            int len = message.length();
            DatagramPacket pack = new DatagramPacket(message.getBytes(), len, receiver, port);

            String result = null;
            try {
                sock.send(pack);

                byte[] buffer = new byte[1024];
                DatagramPacket recvPack = new DatagramPacket(buffer, buffer.length);
                sock.receive(recvPack);
                // Only the received length is decoded, using the platform default charset; a reply
                // longer than 1024 bytes is cut off.
                result = new String(buffer, 0, recvPack.getLength());
            } catch (SocketTimeoutException e) {
                // Callbacks run on the background thread, not the UI thread, and at most one of
                // onTimeout, onError or onResult fires.
                if (callback != null)
                    callback.onTimeout();
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null)
                    callback.onError();
            }

            sock.close();
            if (callback != null && result != null)
                callback.onResult(result);
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            return sendAndReceive();
        }
    };
}
