/*
 * Same shape as BroadcastSender but on port 20000, used to send one configuration packet to each
 * destination address. State is static and shared, and create must run before sending because the
 * constructor reads remoteAddress to choose whether broadcast is on. send blocks until the send
 * thread finishes, so the caller can close the socket right after it.
 */
package com.cymenex;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class ConfigSender {
	
	private static ConfigSender instance = null;	
	static final int PORT = 20000;
	static DatagramSocket socket;
	static InetAddress remoteAddress;
	static AckListener listener;
	private static byte[] lastReceived;
	private static byte[] lastSent;
	private static InetAddress localAddress;
	
	public static ConfigSender getInstance() {
		return instance;
	}

	public void setLastReceived(byte[] lastReceived) {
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

	/**
	 * Each call opens a new socket on port 20000, so the previous one must be closed first or
	 * binding fails and the static field keeps the old socket.
	 */
	public static ConfigSender create(InetAddress localAddress, InetAddress remoteAddress, AckListener listener) {
		try {
			ConfigSender.localAddress = localAddress;
			ConfigSender.remoteAddress = remoteAddress;
			instance = new ConfigSender();
			instance.setLocalAddress(ConfigSender.localAddress);
			instance.setRemoteAddress(ConfigSender.remoteAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ConfigSender.listener = listener;
		return instance;
	}

	public ConfigSender() {
		try {
			socket = new DatagramSocket(PORT);
			// A multicast group address is not the broadcast address, so broadcast stays off for
			// group sends.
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
			socket.close();
			instance = null;
		}
	}
	
	public synchronized void send(final byte[] data) {
		Thread thread = new ConfigSendThread(this, data);
		thread.start();
		try {
			// Joining makes send synchronous; without it the close in sendToGroup could close the
			// socket before the packet goes out.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	synchronized void startReceiving() {
		new ConfigReceiveThread(this).start();
	}

	public static int decodeInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}
}
