/*
 * Sends one datagram of the given bytes to BroadcastSender's remote address on port 10000 through
 * the shared socket; failures are printed, not rethrown.
 */
package com.cymenex;

import java.net.DatagramPacket;

class SendThread extends Thread {
	
	final BroadcastSender owner;
	final byte[] data;
	
	SendThread(BroadcastSender owner, byte[] data) {
		this.owner = owner;
		this.data = data;
	}

	public void run() {
		try {
			DatagramPacket packet = 
				new DatagramPacket(data, data.length, BroadcastSender.remoteAddress, BroadcastSender.PORT);
			BroadcastSender.socket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
