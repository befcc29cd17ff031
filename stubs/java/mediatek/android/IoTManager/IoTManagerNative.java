package mediatek.android.IoTManager;

import wificonfig.ConfigBroadcaster;

/**
 * Stand-in for MediaTek's smart-connection JNI library: sends the credentials through
 * ConfigBroadcaster until stopped. Calls return 0 for success, as a native call would.
 */
public class IoTManagerNative {
    private ConfigBroadcaster broadcaster;

    public int InitSmartConnection() {
        return 0;
    }

    public int StartSmartConnection(String ssid, String password, String target, byte authMode) {
        StopSmartConnection();
        broadcaster = new ConfigBroadcaster("MTK", ssid, password, Long.MAX_VALUE, null);
        broadcaster.start();
        return 0;
    }

    public int StopSmartConnection() {
        if (broadcaster != null) {
            broadcaster.halt();
            broadcaster = null;
        }
        return 0;
    }
}
