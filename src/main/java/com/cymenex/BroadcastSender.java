/*
 * Wraps one UDP socket on port 10000 that broadcasts a payload and waits for a reply, with the
 * work split over threads. SendThread sends, ReceiveThread waits for a token reply, and
 * TimeoutThread reports -1 after 60 seconds. The socket, remote address, listener and last packets
 * are static, so one sender is active at a time and the threads read them directly. create must
 * run first: it sets the remote address before the constructor reads it and records the start time
 * the timeout is measured from.
 */
package com.cymenex;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class BroadcastSender {
	
	private static BroadcastSender instance = null;	
	static final int PORT = 10000;
	static DatagramSocket socket;
	static InetAddress remoteAddress;
	static AckListener listener;
	private static byte[] lastReceived;
	private static byte[] lastSent;
	private static InetAddress localAddress;
	/**
	 * Set by ReceiveThread when the token reply arrives; TimeoutThread polls it to stop.
	 */
	boolean ackReceived = false;
	static long startTime;
	static long currentTime;
	
	public static BroadcastSender getInstance() {
		return instance;
	}

	public void setLastReceived(byte[] lastReceived) {
		// Assigns the static field through this, so every instance shares the value.
		this.lastReceived = lastReceived;
	}

	public byte[] getLastReceived() {
		return lastReceived;
	}

	public void setLastSent(byte[] lastSent) {
		this.lastSent = lastSent;
	}

	public byte[] getLastSent() {
		return lastSent;
	}
	
	public void setLocalAddress(InetAddress localAddress) {
		this.localAddress = localAddress;
	}

	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public static BroadcastSender create(InetAddress localAddress, InetAddress remoteAddress, AckListener listener) {
		try {
			// Reference time for TimeoutThread's 60-second limit.
			startTime = System.currentTimeMillis();
			BroadcastSender.localAddress = localAddress;
			BroadcastSender.remoteAddress = remoteAddress;
			// The constructor opens the socket and reads remoteAddress, so the static address is
			// assigned above first.
			instance = new BroadcastSender();
			instance.setLocalAddress(BroadcastSender.localAddress);
			instance.setRemoteAddress(BroadcastSender.remoteAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
		BroadcastSender.listener = listener;
		return instance;
	}

	public BroadcastSender() {
		try {
			// Binding a fixed port fails while another socket holds 10000; the error is printed
			// and socket keeps its earlier value.
			socket = new DatagramSocket(PORT);
			if (InetAddress.getByName("255.255.255.255").equals(remoteAddress)) {
				socket.setBroadcast(true);
			} else {
				socket.setBroadcast(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (instance != null) {
			// Clearing instance makes a repeated close do nothing.
			socket.close();
			instance = null;
		}
	}
	
	public synchronized void send(final byte[] data) {
		new SendThread(this, data).start();
	}
	
	synchronized void startReceiving() {
		new ReceiveThread(this).start();
	}
	
	synchronized void startTimeoutWatch() {
		new TimeoutThread(this).start();
	}

	/**
	 * Big-endian decode of the first four bytes, e.g. {0,0,0,42} gives 42; an array shorter than
	 * four bytes throws.
	 */
	public static int decodeInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}
}
