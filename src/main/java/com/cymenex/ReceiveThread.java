/*
 * Waits on BroadcastSender's socket and stores each datagram as the last received one. When a
 * datagram's first byte equals DeviceActivator's token, it sets ackReceived, reports that byte to
 * the listener and stops. A receive failure, such as a closed socket, also ends it.
 */
package com.cymenex;

import java.net.DatagramPacket;

class ReceiveThread extends Thread {
	
	final BroadcastSender owner;

	ReceiveThread(BroadcastSender owner) {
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
					BroadcastSender.socket.receive(revpack);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				byte[] data = revpack.getData();
				owner.setLastReceived(data);
				// The token is 0 to 99, so it fits a signed byte and the comparison needs no
				// masking.
				if (data[0] == DeviceActivator.token) {
					owner.ackReceived = true;
					BroadcastSender.listener.udp_appConfigAck(data[0]);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
