/*
 * Sends the phone's Wi-Fi credentials to nearby devices through one of several vendor provisioning
 * methods, chosen by the device type given to the constructor, and then listens on UDP port 8689
 * for the devices' replies. The constructor creates the vendor helper that the type needs. Either
 * startAbleLink overload installs a Handler and starts a Receive thread that transmits the
 * credentials, decodes each 64-byte reply and posts it to the Handler. The Handler delivers
 * results to the callback. stopAbleLink closes the socket and halts the vendor sender.
 */
package com.bradalin.cloudservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMessageHead;
import com.bradalin.utils.LogUtil;
import com.cymenex.AckListener;
import com.esptouch.core.task.EsptouchTask;
import com.esptouch.core.task.EsptouchTaskImpl;
import com.devicescan.core.DeviceInfo;
import com.devicescan.core.DeviceScanner;
import com.smartconfig.core.SmartConfigListener;
import com.smartconfig.core.SmartConfigTask;
import com.smartlink.wifiprobe.Prober;
import com.h.wifiprobe.ProberFactory;
import com.smartlink.wifiprobe.ProberType;
import com.mxchip.easylink.EasyLinkAPI;
import com.mxchip.easylink.FTCListener;
import com.pelrenia.MulticastConfigTask;
import com.cylavex.Sniffer;
import udp.broadcast.MulticastSender;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import mediatek.android.IoTManager.IoTManagerNative;

public class ACDeviceActivator {
	public static final String TAG = "ACDeviceActivator";
	private WifiManager mWifiManager;
	private String ssid;
	private String bssid;
	
	/**
	 * Reads the current connection's SSID and strips the surrounding quotes, so "\"Home\"" becomes
	 * Home. When Wi-Fi is off or there is no connection info, it returns whatever the field last
	 * held, which starts as null.
	 */
	public String getSSID() {
		if(mWifiManager!=null&&mWifiManager.isWifiEnabled()){
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				ssid = wifiInfo.getSSID();
				int length = ssid.length();
				if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
					ssid = ssid.substring(1, length - 1);
				}
			}
		}
		return ssid;
	}

	/**
	 * Like getSSID, this refreshes the cached bssid field only while Wi-Fi is enabled and
	 * otherwise returns the last stored value.
	 */
	public String getBssid() {
		if(mWifiManager!=null&&mWifiManager.isWifiEnabled()){
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				bssid = wifiInfo.getBSSID();
			}
		}
		return bssid;
	}
	
	/**
	 * Numeric auth codes that getAuthMode stores in mAuthMode, which is then passed to the MTK
	 * smart-connection start call.
	 */
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;
	
	private String mAuthString;
	private byte mAuthMode;
	
	/**
	 * Scans the last scan results for an entry whose SSID equals the given one and maps its
	 * capabilities string to a mode. WEP is tested first and counts as open. WPA-PSK and WPA2-PSK
	 * together map to 9, and a WPA2-PSK-only network maps to 7. If no entry matches, the value
	 * from an earlier call is returned, which starts as 0.
	 */
	private byte getAuthMode(String SSID) {
		final List<ScanResult> results = mWifiManager.getScanResults();
		for (int i = 0, len = results.size();i < len; ++ i) {
			final ScanResult result = results.get(i);
			if (result.SSID.equals(SSID)) {
				boolean WpaPsk = result.capabilities.contains("WPA-PSK");
				boolean wpa2Psk = result.capabilities.contains("WPA2-PSK");
				boolean WpaEap = result.capabilities.contains("WPA-EAP");
				boolean wpa2Eap = result.capabilities.contains("WPA2-EAP");
				if(result.capabilities.contains("WEP")){
					mAuthString = "OPEN-WEP";
					mAuthMode = AuthModeOpen;
					break;
				}
				if (WpaPsk && wpa2Psk) {
					// AuthModeWPA1PSKWPA2PSK
					mAuthString = "WPA-PSK WPA2-PSK";
					mAuthMode = AuthModeWPA1PSKWPA2PSK;
					break;
				}
				else if (wpa2Psk) {
					mAuthString = "WPA2-PSK";
					mAuthMode = AuthModeWPA2PSK;
					break;
				}
				else if (WpaPsk) {
					mAuthString = "WPA-PSK";
					mAuthMode = AuthModeWPAPSK;
					break;
				}
				else if (WpaEap && wpa2Eap) {
					mAuthString = "WPA-EAP WPA2-EAP";
					mAuthMode = AuthModeWPA1WPA2;
					break;
				}
				else if (wpa2Eap) {
					mAuthString = "WPA2-EAP";
					mAuthMode = AuthModeWPA2;
					break;
				}
				else if (WpaEap) {
					mAuthString = "WPA-EAP";
					mAuthMode = AuthModeWPA;
					break;
				} else {
					mAuthString = "OPEN";
					mAuthMode = AuthModeOpen;
					continue;
				}
			}
		}
		return mAuthMode;
	}

	/**
	 * State shared between the caller's thread and the Receive thread. The helper object that is
	 * used depends on deviceType.
	 */
	Handler handler;
	Thread connection;
	MulticastSender multicastSender;
	private IoTManagerNative iotManager;
	DeviceScanner deviceScanner;
	EasyLinkAPI elapi;
	MulticastConfigTask xmitter;
	Sniffer sniffer;

	EsptouchTask mEsptouchTask;
	Prober prober;
	SmartConfigTask smartConfigTask;

	/**
	 * Set by the receive loop whenever a device is reported in list mode. The timeout branch in
	 * run sends an error only while this flag is false.
	 */
	private boolean deviceReported = false;
	private boolean isAbleLink = false;

	public boolean isAbleLink() {
		return isAbleLink;
	}

	/**
	 * Provisioning method (0-9) used to send the Wi-Fi credentials;
	 * any other value only listens for device replies.
	 */
	private int deviceType;
	
	/**
	 * Only the MTK, HF, MX, Marvell, QCA4004, WM and RAK types get a helper here; the Murata, TI
	 * and ESP8266 paths create or call theirs inside run. AC.context must already be set, because
	 * this constructor uses it for the Wi-Fi service.
	 */
	public ACDeviceActivator(int deviceType) {
		this.deviceType = deviceType;
		switch (deviceType) {
		case AC.DEVICE_MTK:
			iotManager = new IoTManagerNative();
			iotManager.InitSmartConnection();
			break;
		case AC.DEVICE_HF:
			deviceScanner = DeviceScanner.getInstance();
			break;
		case AC.DEVICE_MX:
			elapi = new EasyLinkAPI(AC.context);
			break;
		case AC.DEVICE_MARVELL:
			xmitter = new MulticastConfigTask();
			break;
		case AC.DEVICE_QCA4004:
			sniffer = Sniffer.getInstance();
			break;
		case AC.DEVICE_WM:
			prober = new ProberFactory().create(ProberType.UDP, AC.context);
			break;
		case AC.DEVICE_RAK:
			multicastSender = new MulticastSender();
			break;
		default:
			break;
		}
		mWifiManager = (WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * Uses AC.DEVICE_ANDROID, which falls to the default branch in both run and stopAbleLink, so
	 * only the UDP listener runs.
	 */
	public ACDeviceActivator() {
		this(AC.DEVICE_ANDROID);
	}
	
	/**
	 * Waits for one specific device. The first accepted reply or error stops the session before
	 * the callback runs, so the callback is invoked at most once per session through this Handler.
	 */
	@SuppressLint("HandlerLeak")
	public void startAbleLink(String SSID, String password, String physicalDeviceId, int timeOut, final PayloadCallback<ACDeviceBind> callback) {
		LogUtil.d(TAG, "Smart connection with : ssid = "+ SSID);

		// A Handler created without a Looper binds to the calling thread's Looper, so this method
		// must be called on a thread that has one. The callback then runs on that thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				stopAbleLink();
				switch (msg.what) {
					case 0:
						callback.error((ACException) msg.obj);
						break;
					case 1:
						callback.success((ACDeviceBind) msg.obj);
						break;
					default:
						break;
				}
			}
		};

		// This Receive uses matching mode, so run stops after the first reply whose domain and
		// physical ID both match.
		receive = new Receive(physicalDeviceId, timeOut, SSID, password);
		connection = new Thread(receive);
		connection.start();
		isAbleLink = true;
	}
	
	/**
	 * Collects every device that answers until no reply arrives within timeOut milliseconds. The
	 * callback is called again with the same growing list each time a new device appears.
	 */
	@SuppressWarnings("HandlerLeak")
	public void startAbleLink(String SSID, String password, int timeOut, final PayloadCallback<List<ACDeviceBind>> callback) {
		LogUtil.d(TAG, "Smart connection with : ssid = "+ SSID);

		final List<ACDeviceBind> list = new ArrayList<>();
		final Set<ACDeviceBind> set = new HashSet<>();
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						stopAbleLink();
						callback.error((ACException) msg.obj);
						break;
					case 1:
						ACDeviceBind deviceBind = (ACDeviceBind) msg.obj;
						// HashSet.add returns false for an entry equal, by ACDeviceBind's equals
						// and hashCode, to one already seen, so repeated announcements from one
						// device are reported only once.
						if(set.add(deviceBind)){
							LogUtil.d(TAG, "Receive device:" + deviceBind.toString());
							list.add(deviceBind);
							callback.success(list);
						}
						break;
				}
			}
		};

		// Each list session starts with no device found, so its timeout reports an error.
		deviceReported = false;
		receive = new Receive(timeOut, SSID, password);
		connection = new Thread(receive);
		connection.start();
		isAbleLink = true;
	}

	Receive receive;
	/**
	 * Runs on its own thread: it transmits the credentials with the selected method, then blocks
	 * on the UDP socket until a reply, a timeout or a close ends the loop.
	 */
	class Receive implements Runnable {

		private String SSID;
		private String Password;
		private String physicalId;
		private int TimeOut;
		private boolean isMatching;
		/**
		 * The local UDP port on which device replies are expected.
		 */
		private int SERVERPORT = 8689;
		DatagramSocket datagramSocket = null;

		/**
		 * List mode: isMatching stays false, so every reply with the right major domain is posted.
		 */
		public Receive(int timeOut, String SSID, String Password) {
			super();
			this.TimeOut = timeOut;
			this.SSID = SSID;
			this.Password = Password;
			this.isMatching = false;
		}

		/**
		 * Matching mode: a reply is posted only when its physical ID equals physicalId, and then
		 * the loop ends.
		 */
		public Receive(String physicalId, int timeOut, String SSID, String Password) {
			super();
			this.TimeOut = timeOut;
			this.physicalId = physicalId;
			this.SSID = SSID;
			this.Password = Password;
			this.isMatching = true;
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				if (deviceType >= 0) {
					LogUtil.d(TAG, "startAbleLink...");
				}
				switch (deviceType) {
					case AC.DEVICE_MTK:
						// The destination MAC is the broadcast address, and the auth code is taken
						// from the scan results for this SSID.
						if (iotManager != null) {
							iotManager.StartSmartConnection(
									SSID,
									Password,
									"FF:FF:FF:FF:FF:FF",
									getAuthMode(this.SSID)
							);
						}
						break;
					case AC.DEVICE_HF:
						deviceScanner.start(SSID, Password, AC.context);
						deviceScanner.setCallback(new DeviceScanner.Listener() {
							@Override
							public void onConnectTimeOut() {
								LogUtil.d(TAG, "C:配置超时");
							}

							@Override
							public void onConnect(DeviceInfo deviceInfo) {
								LogUtil.d(TAG, "C: 发现设备-->" + deviceInfo.getName() + "  mac:" + deviceInfo.getMac() + "  IP:" + deviceInfo.getIp());
							}

							@Override
							public void onConnectOk() {
								LogUtil.d(TAG, "C: 配置完成");
							}
						});
						break;
					case AC.DEVICE_MX:
						elapi.startFTC(SSID, Password, new FTCListener() {

							@Override
							public void onFTCfinished(String addressHostName,
													  String EndPointHostName) {
								LogUtil.d(TAG, addressHostName + " " + EndPointHostName);
							}

							@Override
							public void isSmallMTU(int data) {

							}
						});
						break;
					case AC.DEVICE_MARVELL:
						// The CRC32 values are computed over the bytes of the password and of the
						// SSID, using the platform default charset, and stored as ints for the
						// Marvell transmitter.
						CRC32 crc = new CRC32();
						int temp = 0xffffffff;
						crc.reset();
						crc.update(Password.getBytes());
						xmitter.passwordCrc = (int) crc.getValue() & temp;

						xmitter.password = Password.getBytes();
						// Byte counts, as the encoder sends bytes.
						xmitter.passwordLength = xmitter.password.length;
						xmitter.ssid = SSID;
						xmitter.ssidLength = SSID.getBytes().length;
						CRC32 crc2 = new CRC32();
						crc2.reset();
						crc2.update(xmitter.ssid.getBytes());
						xmitter.ssidCrc = (int) crc2.getValue() & temp;

						// A connection BSSID such as "0a:1b:..." is split on colons, and each hex
						// pair is parsed into one char, so "0a" becomes 10.
						xmitter.bssid = new char[6];
						xmitter.preamble = new char[6];
						xmitter.preamble[0] = 'E';
						xmitter.preamble[1] = 'Z';
						xmitter.preamble[2] = 'P';
						xmitter.preamble[3] = 'R';
						xmitter.preamble[4] = '2';
						xmitter.preamble[5] = '2';

						WifiManager wifiMan = (WifiManager) AC.context
								.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiMan.getConnectionInfo();
						String bssid = wifiInfo.getBSSID();
						String[] macChar = bssid.split(":");
						LogUtil.d("MRVL", bssid);
						for (int i = 0; i < 6; ++i) {
							xmitter.bssid[i] = (char) Integer.parseInt(
									macChar[i], 16);
						}
						// Resets the transmitter before execute so that it starts from fresh state
						// with the fields set above.
						xmitter.reset();
						xmitter.execute("");
						break;
					case AC.DEVICE_QCA4004:
						if (sniffer != null) {
							sniffer.start(SSID, Password);
						}
						break;
					case AC.DEVICE_MURATA:
						com.cymenex.DeviceActivator.start(AC.context,
								SSID, Password, new AckListener() {

									@Override
									public void udp_appConfigAck(int port) {
										if (port > 0) {
											LogUtil.d(TAG, "C: 配置完成");
										} else {
											LogUtil.d(TAG, "C: 配置超时");
										}
									}
								}
						);
						break;
					case AC.DEVICE_WM:
						if (prober != null) {
							WifiManager wifiMgr = (WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE);
							if (wifiMgr.isWifiEnabled() && Password != null) {
								int networkID = -1;
								// Configured networks keep their SSID in quotes, so the plain SSID
								// is wrapped to match, and the found network is enabled with other
								// networks disabled.
								String curSSID = String.format("\"%s\"", SSID);
								List<WifiConfiguration> wifiConfiguredList = wifiMgr.getConfiguredNetworks();
								for (WifiConfiguration cnf : wifiConfiguredList) {
									if (cnf.SSID.equals(curSSID)) {
										networkID = cnf.networkId;
										break;
									}
								}
								// Only a positive network ID found in the list triggers the
								// enable; the password is sent next whether or not a network was
								// found.
								if (networkID > 0) {
									wifiMgr.enableNetwork(networkID, true);
								}
							}
							prober.sendPassword(Password);
						}
						break;
					case AC.DEVICE_RAK:
						if (multicastSender != null) {
							// The "0" marks a separator slot that is then overwritten with a zero
							// byte; "abc" and "net" give a b c 0x00 n e t, 7 bytes. The slot
							// follows the password's bytes.
							byte[] num= (Password + "0" + SSID).getBytes();
							num[Password.getBytes().length]=0;
							multicastSender.start(num,num.length);
						}
						break;
					case AC.DEVICE_TI:
						WifiManager wifiMgr = (WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE);
						DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
						int ipAddress = dhcpInfo.gateway;
						// DhcpInfo holds the address little-endian: its lowest byte is the first octet.
						String ipAddressStr = (ipAddress & 0xff) + "." +
								((ipAddress >> 8) & 0xff) + "." +
								((ipAddress >> 16) & 0xff) + "." +
								((ipAddress >> 24) & 0xff);
						smartConfigTask = new SmartConfigTask(new SmartConfigListener() {
							@Override
							public void onSmartConfigEvent(SmartConfigListener.Event event, Exception e) {

							}
						}, new byte[3], Password, null, ipAddressStr, SSID, (byte)0, "");
						smartConfigTask.start();
						break;
					case AC.DEVICE_ESP8266:
						// getBssid refreshes the cached BSSID from the current connection before
						// the task uses it.
						mEsptouchTask = new EsptouchTaskImpl(SSID, getBssid(), Password,false,AC.context);
						mEsptouchTask.start(0);
						break;
					default:
						break;
				}
				LogUtil.d(TAG, "C: Connecting...");

				// SO_REUSEADDR has to be set before bind, which is why the socket is created
				// unbound and bound afterwards to port 8689.
				if (datagramSocket == null) {
					datagramSocket = new DatagramSocket(null);
					datagramSocket.setReuseAddress(true);
					datagramSocket.bind(new InetSocketAddress(SERVERPORT));
				}

				// The timeout is in milliseconds and applies to each receive call on its own, so
				// it restarts after every packet; 0 means wait forever.
				datagramSocket.setSoTimeout(TimeOut);
				// Each reply is read into this 64-byte buffer: header, then the domain IDs at
				// offset 8, the physical ID at offset 16 and the bind code at offset 32.
				byte[] msg = new byte[64];
				DatagramPacket data = new DatagramPacket(msg, msg.length);
				while (true) {
					/* Receive the ZMessageHead message through udp bind port */
					LogUtil.d(TAG, "C: Receiving...");
					datagramSocket.receive(data);

					 /*get the ZMessageHead */
					ACMessageHead messageHead = ACMessageHead.getZMessageHead(msg);
					LogUtil.d(TAG, "C: Received:\n" + messageHead.toString());

					/*get the majorDomainID */
					byte[] temp = new byte[8];
					System.arraycopy(msg, 8, temp, 0, 8);
					// Bytes 8 to 13 form a big-endian 48-bit major domain ID; for instance 00 00
					// 00 00 01 02 gives 258.
					long majorDomainId = ((long) (temp[0] & 0xff) << 40)
							+ ((long) (temp[1] & 0xff) << 32)
							+ ((long) (temp[2] & 0xff) << 24)
							+ ((temp[3] & 0xff) << 16)
							+ ((temp[4] & 0xff) << 8)
							+ (temp[5] & 0xff);
					// Bytes 14 and 15 form a big-endian sub-domain ID; for example 00 05 gives 5.
					long subDomainId = ((temp[6] & 0xff) << 8)
							+ (temp[7] & 0xff);
					LogUtil.d(TAG, "C: majorDomainId:" + majorDomainId
							+ "   subDomainId:" + subDomainId);

					/*get the physicalDeviceId */
					temp = new byte[16];
					System.arraycopy(msg, 16, temp, 0, 16);
					// The whole 16 bytes are decoded, so any padding bytes in the packet stay part
					// of the string that is compared with physicalId.
					String physicalDeviceId = new String(temp);
					LogUtil.d(TAG, "C: physicalDeviceId:" + physicalDeviceId);

					/*get the bindCode */
					temp = new byte[32];
					System.arraycopy(msg, 32, temp, 0, 32);
					String bindCode = new String(temp);
					LogUtil.d(TAG, "C: bindCode:" + bindCode);

					Message message = handler.obtainMessage();
					message.what = 1;

					// Replies whose major domain differs from AC.majorDomainId are ignored in both
					// modes, and the loop keeps waiting.
					if (isMatching && majorDomainId == AC.majorDomainId) {
						if (physicalDeviceId.equals(physicalId)) {
							message.obj = new ACDeviceBind(subDomainId, physicalDeviceId);
							handler.sendMessage(message);
							break;
						}
					} else if (majorDomainId == AC.majorDomainId) {
						deviceReported = true;
						message.obj = new ACDeviceBind(subDomainId, physicalDeviceId);
						handler.sendMessage(message);
					}
				}
			} catch (SocketTimeoutException e) {
				// This catch must come before the SocketException catch, because
				// SocketTimeoutException is a subclass of it. In list mode, a timeout after at
				// least one device was reported ends the session without an error.
				if (!deviceReported) {
					Message message = handler.obtainMessage();
					message.what = 0;
					message.obj = new ACException(ACException.TIMEOUT,
							"time out");
					handler.sendMessage(message);
				}
			} catch (SocketException e) {
				// A socket closed by stopAbleLink makes the blocked receive throw here, so a
				// stopped session ends without a callback.
				LogUtil.d(TAG, e.toString());
			} catch (Exception e) {
				// Any other failure, in a vendor start call or in parsing, is reported to the
				// callback as an internal error.
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj = new ACException(ACException.INTERNAL_ERROR,
						e.toString());
				handler.sendMessage(message);
			}
		}

		/**
		 * Closing the socket unblocks the receive call in run, which then exits through the
		 * SocketException branch.
		 */
		public void closeSocket() {
			if (datagramSocket != null) {
				LogUtil.d(TAG, "C: Socket close.");
				datagramSocket.close();
			}
		}
	}

	/**
	 * Runs from the Handler when a single-device session finishes or any error arrives, or when a
	 * caller stops the session. The socket is closed first so that the receive thread ends, and
	 * then the vendor transmitter for deviceType is halted.
	 */
	public void stopAbleLink() {
		LogUtil.d(TAG, "stopAbleLink");
		isAbleLink = false;
		try {
			if (receive != null) {
				receive.closeSocket();
			}
			// An exception from any stop call, including one thrown when the helper for this type
			// was never created, is caught and logged rather than passed to the caller.
			switch (deviceType) {
				case AC.DEVICE_MTK:
					if(iotManager!=null){
						iotManager.StopSmartConnection();
					}
					break;
				case AC.DEVICE_HF:
					if(deviceScanner!=null){
						deviceScanner.stop();
					}
					break;
				case AC.DEVICE_MX:
					elapi.stopEasyLink();
					break;
				case AC.DEVICE_MARVELL:
					xmitter.cancel(true);
					break;
				case AC.DEVICE_QCA4004:
					if (sniffer != null) {
						sniffer.stop();
					}
					break;
				case AC.DEVICE_MURATA:
					com.cymenex.DeviceActivator.stop();
					break;
				case AC.DEVICE_WM:
					if (prober != null) {
						prober.stop();
					}
					break;
				case AC.DEVICE_RAK:
					if (multicastSender != null) {
						multicastSender.stop();
					}
					break;
				case AC.DEVICE_TI:
					smartConfigTask.stop();
					break;
				case AC.DEVICE_ESP8266:
					if (mEsptouchTask != null) {
						mEsptouchTask.stop();
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "stopAbleLink exception:" + e.toString());
		}
	}
}
