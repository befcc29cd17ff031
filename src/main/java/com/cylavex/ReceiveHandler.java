/*
 * Runs on the handler's thread, takes the packets that Sniffer's receive thread posts, and reports
 * the sender's address to the listener when the packet's first byte equals the current session
 * key.
 */
package com.cylavex;

import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;

class ReceiveHandler extends Handler
{

    private Sniffer sniffer;
    public final static int RECEIVED = 1;

    ReceiveHandler(Sniffer s)
    {
        super();
        sniffer = s;
    }

    @Override
    public void handleMessage(Message m)
    {
        switch (m.what){
            case RECEIVED:
                DatagramPacket pack = (DatagramPacket) m.obj;
                if (sniffer.listener != null) {
                    byte[] data = pack.getData();
                    // sessionKey lies in 1..50, so a signed byte can equal it.
                    byte key = data[0];

                    if (key == sniffer.sessionKey)
                        sniffer.listener.onAddressFound(pack.getAddress().toString());
                }
                break;
        }
    }

}
