/*
 * Polls without pausing until ReceiveThread flags an acknowledgement or more than 60 seconds have
 * passed since create; on timeout it reports -1 to the listener.
 */
package com.cymenex;

class TimeoutThread extends Thread {
	
	final BroadcastSender owner;
	
	TimeoutThread(BroadcastSender owner) {
		this.owner = owner;
	}
	
	public void run() {
		try {
			for (;;) {
				if (owner.ackReceived) {
					break;
				}
				BroadcastSender.currentTime = System.currentTimeMillis();
				// 1000*60 ms is 60 seconds.
				if (BroadcastSender.currentTime - BroadcastSender.startTime > 1000*60) {
					BroadcastSender.listener.udp_appConfigAck(-1);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
