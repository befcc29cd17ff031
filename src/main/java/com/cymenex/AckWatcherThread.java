/*
 * Polls BroadcastSender's last received packet in a loop that never pauses. When the packet's
 * first four bytes decode to the current token, it stores the packet in DeviceActivator and closes
 * the sender and the timer; otherwise it clears the stored data. Because the token is 0 to 99, a
 * match needs bytes 0 to 2 to be zero and byte 3 to equal the token. The loop ends only when an
 * exception escapes.
 */
package com.cymenex;

final class AckWatcherThread extends Thread {

    public void run() {
        try {
            for (;;) {
                if (DeviceActivator.sender.getLastReceived() != null
                        && DeviceActivator.decodeInt(DeviceActivator.sender.getLastReceived()) == DeviceActivator.token) {
                    DeviceActivator.setLastData(DeviceActivator.sender.getLastReceived());
                    if (DeviceActivator.sender != null) {
                        DeviceActivator.sender.close();
                    }
                    if (DeviceActivator.timer != null) {
                        DeviceActivator.timer.cancel();
                    }
                } else {
                    DeviceActivator.setLastData(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
