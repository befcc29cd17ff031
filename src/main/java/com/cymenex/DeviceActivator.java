/*
 * Runs device network setup from the phone. It broadcasts a one-byte payload and listens for a
 * token reply through BroadcastSender. Meanwhile a timer resends, every second, the network name,
 * password, their lengths and a random token, each carried in the octets of a multicast group
 * address. Each packet goes through a short-lived ConfigSender. All state is static, so one setup
 * runs at a time, and stop closes the sender and cancels the timer and task.
 */
package com.cymenex;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.bradalin.utils.LogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceActivator {
	static String ssid;
	static String password;
	/**
	 * Random value 0 to 99 chosen in start; it is sent as the last octet of a group address and
	 * compared against replies.
	 */
	static int token;
	static BroadcastSender sender;
	static InetAddress localAddress;
	private static ConfigSender configSender;
	private static byte[] lastData;

	/**
	 * Body of every packet; start sets it to 1, and the data itself travels in the destination
	 * address.
	 */
	static byte[] payload = new byte[1];
	static Timer timer = null;

	public static void sleep(int timeout) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean matchesToken(int token) {
		return token == DeviceActivator.token;
	}
	
	/**
	 * Each step is skipped when its field is null, so stop can run before start.
	 */
	public static void stop() {
		if (sender != null) {
			sender.close();
		}
		if (timer != null) {
			timer.cancel();
		}
        if(configTask != null){
            configTask.cancel();
        }
	}
	private static ConfigTask configTask ;
    private static int attempts = 0;
	/**
	 * 开始配网：广播令牌并等待设备应答，同时每秒发送一轮组播配置包
	 * @param context 上下文
	 * @param ssid AP ssid名字
	 * @param password AP ssid密码
	 * @param listener 应答通知
	 */
	public static void start(Context context, String ssid, String password, AckListener listener) {
		try {
            payload[0] = 1;
			attempts = 0;
			DeviceActivator.ssid = ssid;
			DeviceActivator.password = password;
			// Math.random() is in [0,1), so times 100 and truncated it gives 0 to 99, which fits
			// one byte and one address octet.
			token = (int) (Math.random() * 100);
			// The Wi-Fi interface address, used as the source for the group sends.
			localAddress = InetAddress.getByName(getLocalIp(context));
			sender = BroadcastSender.create(localAddress, InetAddress.getByName("255.255.255.255"), listener);
			sender.send(payload);
			// Receiving and the timeout watch start after the first broadcast, each on its own
			// thread.
			sender.startReceiving();
			sender.startTimeoutWatch();
			timer = new Timer();
            configTask = new ConfigTask();
			// Runs ConfigTask at once and then every 1000 ms until the timer is cancelled.
			timer.schedule(configTask, 0,1000);
		} catch (UnknownHostException e) {
			e.printStackTrace();
        }catch (Exception e){
			LogUtil.d("ACDeviceActivator","MURUTA Exception:"+e.getMessage());
        }
	}
    /**
     * One round of the multicast configuration per timer tick; attempts counts rounds and is reset
     * in start.
     */
    private static final class ConfigTask extends TimerTask {

        @Override
        public void run() {
            Log.e("eachConfigTask","starConfigEach****"+attempts);
            sendStarConfig(ssid, password);
            attempts++;
        }
    }
	/**
	 * 向指定地址发送一个配置包
	 * @param srcDeviceAddress 本机地址
	 * @param dstDeviceAddress 目标组播地址
     */
	public static void sendToGroup(InetAddress srcDeviceAddress, InetAddress dstDeviceAddress) {
		// A new socket on port 20000 for every packet, closed after sending, so packets go out one
		// at a time.
		configSender = ConfigSender.create(srcDeviceAddress, dstDeviceAddress, null);
		configSender.send(payload);
		sleep(1);//延时
		configSender.close();
	}
	/**
	 * 组播配置包发送方法
	 * @param ssid AP ssid名字
	 * @param passWd AP ssid密码
     */
	public static void sendStarConfig(String ssid, String passWd) {
		// 按 UTF-8 字节发送：转换后每个字符即一个字节（0-255），长度也按字节计
		ssid = new String(ssid.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1"));
		passWd = new String(passWd.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1"));
		try {
			for (int srcIp = 1; srcIp < 6; srcIp++) {
				InetAddress address = InetAddress.getByName("224.118." + srcIp + ".0");
				sendToGroup(localAddress, address);
				Log.e("starConfigEach", "224.118." + srcIp + ".0");
			}
			// Total byte length plus 3, e.g. a 4-byte name and an 8-byte password give 15, sent as
			// 224.119.6.15.
			int star = ssid.length() + passWd.length() + 3;
			InetAddress address = InetAddress.getByName("224.119.6." + star);
			sendToGroup(localAddress, address);
			Log.e("starConfigEach", "224.119.6." + star);

			// Name length in a group whose third octet is 7; the password length follows with
			// third octet 8.
			address = InetAddress.getByName("224.120.7." + ssid.length());
			sendToGroup(localAddress, address);
			Log.e("starConfigEach", "224.120.7." + ssid.length());

			address = InetAddress.getByName("224.120.8." + passWd.length());
			sendToGroup(localAddress, address);
			Log.e("starConfigEach", "224.120.8." + passWd.length());

			String msg = ssid + passWd;
			for (int index = 0; index < msg.length(); index++) {
				// Byte i of name plus password goes to 224.120.(i+9).(byte value), e.g. a first
				// byte of 97 gives 224.120.9.97.
				address = InetAddress.getByName("224.120." + (index + 9) + "." + (int) msg.charAt(index));
				sendToGroup(localAddress, address);
				// 不记录字符值，避免密码出现在日志中
				Log.e("starConfigEach", "224.120." + (index + 9) + ".*");
			}

			// The token comes right after the data, at third octet length plus 9.
			address = InetAddress.getByName("224.120." + (msg.length() + 9) + "." + token);
			sendToGroup(localAddress, address);
			Log.e("starConfigEach", "224.120." + (msg.length() + 9) + "." + token);

			// End marker with third octet star plus 7; for star 15 that is 224.121.22.11.
			address = InetAddress.getByName("224.121." + (star + 6 + 1) + ".11");
			sendToGroup(localAddress, address);
			Log.e("starConfigEach", "224.121." + (star + 6 + 1) + ".11");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public static String getLocalIp(Context context) {
        WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifimanager.getConnectionInfo();
        // getIpAddress packs the first octet into the low byte, which intToIp unpacks first.
        return intToIp(wifiinfo.getIpAddress());
    }
	
    public static String intToIp(int i) {   
       return (i & 0xFF ) + "." +   
       ((i >> 8 ) & 0xFF) + "." +   
       ((i >> 16 ) & 0xFF) + "." +    
       (i >> 24 & 0xFF) ;
    }
	
	public static int decodeInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

    public static void setLastData(byte[] lastData) {
        DeviceActivator.lastData = lastData;
    }

    public static byte[] getLastData() {
        return lastData;
    }

    /**
     * Starts AckWatcherThread, which closes the sender and the timer once a matching reply is
     * stored.
     */
    static synchronized void startWatcher() {
        new AckWatcherThread().start();
    }
}
