/*
 * Runs one local device search on a new background thread for each call. It broadcasts a find
 * request, then reads replies on the same socket until a single deadline passes, keeping one entry
 * for each device of this app's major domain. The outcome is posted to the main looper. On success
 * the list is stored in ACConstant.deviceFinds and passed to success; on failure the ACException
 * goes to error.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMessageHead;
import com.bradalin.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds devices on the local network without the cloud. The phone broadcasts an 8-byte
 * ACMessageHead with code FIND_DEVICE_REQ to UDP port DEVICE_PORT; each device answers the sender
 * with a head of code FIND_DEVICE_RESP followed by the same fields as its activation
 * announcement: majorDomainId (6 bytes, big-endian), subDomainId (2) and physicalDeviceId (16).
 * Answers are gathered until the timeout; devices of another major domain are left out.
 */
public class ACDeviceNoNetManager {
    private static final String TAG = "ACDeviceNoNetManager";
    public static final int DEVICE_PORT = 8688;
    public static final int FIND_DEVICE_REQ = 1;
    public static final int FIND_DEVICE_RESP = 2;

    /**
     * The result, also kept in ACConstant.deviceFinds, and the callback are handed over on the
     * main thread.
     */
    public static void findDevice(final int timeoutMs, final PayloadCallback<List<ACDeviceFind>> callback) {
        // Built before the thread starts and bound to the main looper, so the callback runs on the
        // main thread whichever thread calls findDevice.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ACDeviceFind> finds = new ArrayList<ACDeviceFind>();
                ACException error = null;
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    // Broadcast must be enabled before anything is sent to the limited broadcast
                    // address.
                    socket.setBroadcast(true);
                    // The request is the head alone: version 1, no flags, an empty payload and
                    // message id 0.
                    byte[] req = new ACMessageHead(1, 0, FIND_DEVICE_REQ, 0, 0).getBytes();
                    socket.send(new DatagramPacket(req, req.length, InetAddress.getByName("255.255.255.255"), DEVICE_PORT));
                    // One absolute deadline bounds all the receives, so a steady stream of replies
                    // cannot stretch the search past timeoutMs.
                    long end = System.currentTimeMillis() + timeoutMs;
                    byte[] buf = new byte[64];
                    // A timeoutMs of 0 or less skips receiving entirely and gives an empty list.
                    for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
                        // Each wait gets only the time that is left. The loop keeps left above
                        // zero, which matters because a socket timeout of 0 would block forever.
                        socket.setSoTimeout((int) left);
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            break;
                        }
                        // 32 is the 8-byte head plus the 6, 2 and 16 bytes of fields. The length
                        // test runs first, so a shorter reply, or bytes left in buf from an
                        // earlier reply, is never parsed.
                        if (packet.getLength() < 32 || ACMessageHead.getZMessageHead(buf).getMsgCode() != FIND_DEVICE_RESP) {
                            continue;
                        }
                        long majorDomainId = 0;
                        for (int i = 8; i < 14; i++) {
                            // Example: bytes 00 00 00 00 01 02 give 258.
                            majorDomainId = (majorDomainId << 8) | (buf[i] & 0xFF);
                        }
                        long subDomainId = ((buf[14] & 0xFF) << 8) | (buf[15] & 0xFF);
                        // Kept whole, padding included, as the activator keeps it.
                        ACDeviceFind find = new ACDeviceFind(subDomainId, packet.getAddress().getHostAddress(),
                                new String(buf, 16, 16));
                        LogUtil.d(TAG, "found " + find);
                        // Devices of other major domains are still logged above. contains relies
                        // on ACDeviceFind.equals to drop repeat answers from one device.
                        if (majorDomainId == AC.majorDomainId && !finds.contains(find)) {
                            finds.add(find);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, the send included, ends the search. Replies gathered so far are
                    // dropped.
                    error = new ACException(ACException.INTERNET_ERROR, e.toString());
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                final ACException result = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.error(result);
                        } else {
                            // Only a successful search replaces the stored list, and it is the
                            // same list object that success receives.
                            ACConstant.deviceFinds = finds;
                            callback.success(finds);
                        }
                    }
                });
            }
        }).start();
    }
}
