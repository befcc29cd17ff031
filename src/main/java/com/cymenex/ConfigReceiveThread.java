/*
 * Receives datagrams on ConfigSender's socket in a loop. It stores each one as the last received
 * packet and passes its first four bytes, decoded big-endian, to the listener. The loop ends when
 * receive throws, such as after the socket is closed.
 */
package com.cymenex;

import java.net.DatagramPacket;

class ConfigReceiveThread extends Thread {
	
	final ConfigSender owner;

	ConfigReceiveThread(ConfigSender owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			for (;;) {
				byte[] revbuf;
				DatagramPacket revpack;
				try {
					revbuf = new byte[1024];
					revpack = new DatagramPacket(revbuf, revbuf.length);
					ConfigSender.socket.receive(revpack);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				// getData returns the whole 1024-byte buffer, not just the received length.
				byte[] data = revpack.getData();
				owner.setLastReceived(data);
                ConfigSender.listener.udp_appConfigAck(ConfigSender.decodeInt(data));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
