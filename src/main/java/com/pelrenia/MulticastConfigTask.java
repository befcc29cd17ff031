/*
 * Sends Wi-Fi credentials as a stream of multicast datagrams. Each byte pair is carried in a
 * 226.x.y.z group address, and the packet body is a fixed one-byte string. The caller fills the
 * public preamble, ssid and password fields with their lengths and CRCs, then calls execute.
 * transmit holds a multicast lock and calls advance repeatedly, cycling through three phases
 * (preamble, SSID block, password block) back to the start until the round limit or cancellation.
 * onProgress and onDone are empty hooks for subclasses, and onDone always receives null.
 */
package com.pelrenia;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.bradalin.cloudservice.AC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class MulticastConfigTask extends AsyncTask<String, Void, String> {

	/**
	 * Current position in the transmit cycle: phase is 0, 1 or 2, and step is the index within
	 * that phase. Only advance and reset change them.
	 */
	private int phase;
	private int step;
	
	public int passwordLength;
	public byte[] password;
	public char[] bssid;
	public int passwordCrc;
	
	public int ssidLength;
	public String ssid;
	public int ssidCrc;
	public char[] preamble;
	

	protected void onPreExecute() {
			
		}

	@Override
	protected String doInBackground(String... params) {
		return transmit(params);
	}
	
	@Override
	protected void onPostExecute( String result ) {
		onDone(result);
	}
	
	@Override
	protected void onProgressUpdate( Void... values ) {
		onProgress(values);
	}
	
	protected void onProgress(Void... params) {
		
	}
	
	protected void onDone( String result ) {
		
	}
	
	protected String transmit( String... params ) {
        WifiManager wifi;

        // AC.context must already be set by AC.init, or this line throws NullPointerException.
        wifi = (WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE);
        // The lock is held for the whole transmission and released only after the loop ends.
        WifiManager.MulticastLock multicast_lock= wifi.createMulticastLock("mcastlock");
        multicast_lock.acquire();
       
        int timeout = 0;
        
        for (int n = 0; n < passwordLength; ++n) {
        	Log.d("MRVL", " " + (password[n] & 0xff));
        }
        
        // the timeout only counts when a full round (phase 0, step 0) starts again
        while(!(phase==0 && step ==0)|| timeout < 5000) {
            // The counter rises each time a round starts, including the first one, since the task
            // begins at phase 0 step 0. The break fires when the 5000th round would start, so 4999
            // full rounds are sent unless the task is cancelled, which is checked before every
            // step.
            if(phase==0 && step ==0)
                timeout++;
      
            if(timeout >= 5000 || isCancelled())
                break;

            advance();
        }

    	multicast_lock.release();
    	return null;
    }
	
	/**
	 * Returns the cycle to the first preamble pair. The round counter is local to transmit, so it
	 * is not touched here.
	 */
	public void reset() {
		phase = 0;
		step = 0;
	}
	
   // the payload is carried in the multicast group address itself
   private void sendToGroup(int marker, int second, int first) {
	    byte[] sendbuf = "a".getBytes();
        marker &= 0x7f;

	    try {
	      Log.d("MRVL", "226." + marker + "." + second + "." + first);
   	      InetAddress group = InetAddress.getByName("226." + marker + "." + second + "." + first);
	      // Each packet opens its own socket on local port 1234, sends to port 5500, and closes
	      // it.
	      MulticastSocket mcastSocket = new MulticastSocket(1234);
	      DatagramPacket p = new DatagramPacket(sendbuf, sendbuf.length, group, 5500);
	      mcastSocket.send(p);
	      mcastSocket.close();
	    }
	    catch (UnknownHostException e) {
	    	Log.e("MRVL", "Exiting 5");
	    }
	    catch (IOException ioe) { ioe.printStackTrace(); }
	}
   
  
  private void sendPreamblePair(int i) {
      int first = preamble[i * 2];
      int second = preamble[(i * 2) + 1];
      // Second octets 0x78 to 0x7A mark pairs 0 to 2, so preamble needs at least six entries.
      sendToGroup(0x78 | i, second, first);
  }
  
  /**
   * Step 0 sends the length twice, and steps 1 and 2 send ssidCrc from its low byte up. From step
   * 3 each step sends two SSID bytes, or one byte plus 0 when count is 1. The marker is 0x40 or-ed
   * with the step.
   */
  private void sendSsidStep(int step, int count) {
     if(step == 0) {
        sendToGroup(0x40, ssidLength, ssidLength);
     }
     else if(step == 1 || step == 2) {
        // With ssidCrc 0x11223344, step 1 sends 0x44 then 0x33, and step 2 sends 0x22 then 0x11.
        int data_0 = (ssidCrc >> (((step - 1) * 2 + 0) * 8)) & 0x00FF;
        int data_1 = (ssidCrc >> (((step - 1) * 2 + 1) * 8)) & 0x00FF;
        sendToGroup(0x40 | step, data_1, data_0);
     }
     else {
        // ssid is encoded with the default charset; ssidLength must equal its byte
        // count, two bytes per step from step 3.
        int data_0 = ssid.getBytes()[(step - 3) * 2] & 0x00FF;
        int data_1 =  0;
        if(count == 2)
           data_1 = ssid.getBytes()[(step - 3) * 2 + 1] & 0x00FF;
        sendToGroup(0x40 | step, data_1, data_0);
     }
  }
  
  /**
   * Same layout as the SSID block, but the marker is the bare step number, so the 0x40 bit
   * separates the password block from the SSID block.
   */
  private void sendPasswordStep(int step, int count) {
     if(step == 0) {
        sendToGroup(0, passwordLength, passwordLength);
     }
     else if(step == 1 || step == 2) {
        int data_0 = (passwordCrc >> (((step - 1) * 2 + 0) * 8)) & 0x00FF;
        int data_1 = (passwordCrc >> (((step - 1) * 2 + 1) * 8)) & 0x00FF;
        sendToGroup(step, data_1, data_0); 
     }
     else {
        int data_0 = password[(step - 3) * 2] & 0x00FF;
        int data_1;
        if(count == 2)
           data_1 = password[(step - 3) * 2 + 1] & 0x00FF;
        else
           data_1 = 0;
        sendToGroup(step, data_1, data_0);
     }
  }
  
  // phase 0: preamble pairs, phase 1: ssid block, phase 2: password block
  private void advance() {
      // Phase 0 sends preamble pairs on steps 0 to 2, and the call at step 3 only switches to
      // phase 1 without sending anything.
      switch(phase) {
      case 0:
         if(step == 3) {
            phase = 1;
            step = 0;
         }
         else {
            sendPreamblePair(step++);
         }
         break;
         
      case 1:
         // For an even length L the block ends after step 2 + L/2. For example, L = 4 sends steps
         // 0 to 4. For an odd L, the last full pair is followed in the same call by a single-byte
         // step. For example, L = 5 sends steps 3 and 4 with two bytes each, then step 5 with byte
         // index 4.
         sendSsidStep(step++, 2);
         if(ssidLength % 2 == 1) {
            if(2 * step == 5 + ssidLength) {
               sendSsidStep(step, 1);
               phase = 2;
               step = 0;
            }
         }
         else if((step - 1) * 2 == 4 + ssidLength) {
            phase = 2;
            step = 0;
         }
         break;
         
      case 2:
         // Follows the same end rule as the SSID block, and returns to phase 0 so the next call
         // starts a new round.
         sendPasswordStep(step++, 2);
         if(passwordLength % 2 == 1) {
            if(2 * step == 5 + passwordLength) {
               sendPasswordStep(step, 1);
               phase = 0;
               step = 0;
            }
         }
         else if((step - 1) * 2 == 4 + passwordLength) {
            phase = 0;
            step = 0;
         }
         break;
         
      // phase is set only to 0, 1 or 2 in this class, so this branch only logs.
      default:
          Log.e("MRVL", "I shouldn't be here");
         break;
      }
   }

}
