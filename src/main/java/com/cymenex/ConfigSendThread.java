/*
 * Sends one datagram of the given bytes to ConfigSender's remote address on port 20000 through its
 * shared socket, printing any failure instead of rethrowing it.
 */
package com.cymenex;

import java.net.DatagramPacket;

class ConfigSendThread extends Thread {
	
	final ConfigSender owner;
	final byte[] data;
	
	ConfigSendThread(ConfigSender owner, byte[] data) {
		this.owner = owner;
		this.data = data;
	}

	public void run() {
		try {
			DatagramPacket packet = 
				new DatagramPacket(data, data.length, ConfigSender.remoteAddress, ConfigSender.PORT);
			ConfigSender.socket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
