/*
 * A handler task that raises the sender's tick every 200 ms, up to 5, and reschedules itself until
 * stop removes it.
 */
package udp.broadcast;

class TickTask implements Runnable {
    final MulticastSender sender;

    TickTask(MulticastSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        // Counts up to 5 every 200 ms; the send loop resets it after its broadcast
        if (this.sender.tick != 5) {
            this.sender.tick = this.sender.tick + 1;
        }
        this.sender.handler.postDelayed(this.sender.tickTask, 200);
    }
}
