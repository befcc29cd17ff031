/*
 * Encodes an encrypted credential buffer into a sequence of multicast group addresses and sends
 * one datagram to each, over and over. Meanwhile a control socket periodically broadcasts a
 * discovery string and collects any reply. start encrypts the credentials, opens the control
 * socket on port 25000, schedules TickTask on the handler and launches SendLoop on its own thread.
 * stop clears running, joins that thread and closes both sockets. The send thread and the handler
 * task share tick, and replies reach callers through takePayload.
 */
package udp.broadcast;

import android.os.Handler;

public class MulticastSender {
    /**
     * This field is volatile because the send thread polls it while stop writes it from another
     * thread.
     */
    private volatile boolean running = true;
    /**
     * It is created with the no-argument constructor, so it binds to the looper of the thread that
     * builds this object, and TickTask runs there.
     */
    Handler handler = new Handler();
    private byte[] payload = null;
    private boolean dataReady = false;
    /**
     * Pause in milliseconds after every datagram in a round.
     */
    private int delay = 10;
    private byte[] encrypted = new byte[128];
    private int paddedLength = 0;
    private byte[] credentials = new byte[128];
    private UdpSocket socket = null;
    private UdpSocket controlSocket = null;
    private Thread sendThread = null;
    Runnable tickTask = new TickTask(this);
    int tick = 0;

    /**
     * Each pass sends one full round, then broadcasts the discovery string once tick has reached 5
     * (five 200 ms ticks), then polls the control socket for a reply. An exception ends the loop
     * only if the data socket is null at that moment.
     */
    public class SendLoop implements Runnable {
        @Override
        public void run() {
            while (MulticastSender.this.running) {
                try {
                    MulticastSender.this.sendRound();
                    if (MulticastSender.this.tick == 5) {
                        MulticastSender.this.controlSocket.sendTo("@LT_EASY_DEVICE@".getBytes(), "255.255.255.255", 55555);
                        MulticastSender.this.tick = 0;
                    }
                    MulticastSender.this.receivePayload();
                } catch (Exception e) {
                    if (MulticastSender.this.socket == null) {
                        return;
                    }
                }
            }
            MulticastSender.this.running = true;
        }
    }

    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * The receive uses the 2 ms timeout set in start, so a missing reply costs little time and
     * leaves the previous payload in place.
     */
    private void receivePayload() {
        byte[] received = null;
        if (this.controlSocket != null) {
            received = this.controlSocket.receive();
        }
        if (received != null) {
            this.payload = received;
            this.dataReady = true;
        }
    }

    /**
     * Returns a copy of the latest reply at most once per arrival, then returns null until another
     * datagram comes in.
     */
    public byte[] takePayload() {
        if (!this.dataReady) {
            return null;
        }
        this.dataReady = false;
        byte[] data = new byte[this.payload.length];
        System.arraycopy(this.payload, 0, data, 0, this.payload.length);
        return data;
    }

    /**
     * Copies length bytes into a fresh 128-byte buffer, so length must not exceed 128 or the
     * length of the source array. A zero length skips encryption and leaves paddedLength
     * unchanged.
     */
    public void start(byte[] credentials, int length) {
        this.credentials = new byte[128];
        System.arraycopy(credentials, 0, this.credentials, 0, length);
        if (length != 0) {
            // Round the length up to a whole number of 16-byte blocks
            if (length > 112) {
                this.paddedLength = 128;
            } else if (length > 96) {
                this.paddedLength = 112;
            } else if (length > 80) {
                this.paddedLength = 96;
            } else if (length > 64) {
                this.paddedLength = 80;
            } else if (length > 48) {
                this.paddedLength = 64;
            } else if (length > 32) {
                this.paddedLength = 48;
            } else if (length > 16) {
                this.paddedLength = 32;
            } else {
                this.paddedLength = 16;
            }
            try {
                AesCrypto.encrypt(this.paddedLength, this.credentials, this.encrypted);
                for (int i = 0; i < this.encrypted.length; i++) {
                    System.out.printf("x%", this.encrypted[i]);
                }
            } catch (Exception e) {
            }
        }
        this.controlSocket = new UdpSocket(25000);
        this.controlSocket.setTimeout(2);
        this.running = true;
        this.tick = 0;
        this.dataReady = false;
        this.handler.post(this.tickTask);
        this.sendThread = new Thread(new SendLoop());
        this.sendThread.start();
    }

    public void stop() {
        this.running = false;
        // Waits for the send loop, if one was started, to finish its round
        if (this.sendThread != null) {
            try {
                this.sendThread.join();
            } catch (InterruptedException e) {
            }
        }
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
        if (this.controlSocket != null) {
            this.controlSocket.close();
            this.controlSocket = null;
        }
        this.dataReady = false;
        this.handler.removeCallbacks(this.tickTask);
    }

    private boolean sendRound() {
        int i;
        byte[] data = new byte[1024];
        this.socket = new UdpSocket(25001);
        this.socket.connect("228.4.5.6", 12345);
        this.socket.setTimeout(2);
        // A zero paddedLength still yields one 16-byte block of pairs below, using whatever
        // encrypted holds.
        if (this.paddedLength == 0) {
            for (i = 0; i < 16; i++) {
                data[i] = 0;
            }
            this.paddedLength = 16;
        }
        for (i = 0; i < 2; i++) {
            this.socket.sendWithLength(data, 20);
            sleep(this.delay);
            this.socket.sendWithLength(data, 2);
            sleep(this.delay);
        }
        // Each pair of encrypted bytes is carried in the multicast group address itself
        for (i = 1; i <= this.paddedLength / 2; i++) {
            String str = buildAddress(this.encrypted[(i - 1) * 2], this.encrypted[((i - 1) * 2) + 1], i);
            // Closing first frees port 25001, so the new socket can bind that same port for the
            // next destination.
            this.socket.close();
            this.socket = null;
            this.socket = new UdpSocket(25001);
            this.socket.connect(str, 12345);
            this.socket.setTimeout(2);
            this.socket.sendWithLength(data, 150);
            sleep(this.delay);
        }
        this.socket.sendWithLength(data, 30);
        sleep(this.delay);
        this.socket.close();
        this.socket = null;
        return true;
    }

    /**
     * Java bytes are signed, so negative values are shifted by 256 into the octet range 0 to 255.
     * For example, sequence 3 with bytes 5 and -1 gives 228.3.5.255.
     */
    private String buildAddress(byte a, byte b, int sequence) {
        int ab = a;
        int bb = b;
        if (a < 0) {
            ab = a + 256;
        }
        if (b < 0) {
            bb = b + 256;
        }
        return "228." + sequence + "." + ab + "." + bb;
    }
}
