/*
 * Reads app and device facts for the SDK from Android: whether Wi-Fi is connected, the app's
 * version name and label, and a per-install identifier. All but the Wi-Fi check use the context
 * held in AC.context, which must be set before they are called. The identifier is a random UUID
 * written once to a file in the app's private files directory. Every later call reads it back, so
 * it stays the same while that file exists.
 */
package com.bradalin.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradalin.cloudservice.AC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 此工具类主要用于获取我们SDK使用到的一些android app，phone，设备等相关信息
 */
public class DeviceUtil {
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null result means there is no Wi-Fi network entry, which reports false.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null)
                return networkInfo.isConnected();
        }
        return false;
    }

    public static String getVersion() {
        // Fallback value returned when the package lookup throws; the empty catch makes that
        // failure silent.
        String versionName = "\u93b5\u53e5\u7b09\u9352\u626e\u5897\u93c8\ue100\u5f7f";
        try {
            versionName = AC.context.getPackageManager().getPackageInfo(AC.context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }
        return versionName;
    }

    public static String getAppName() {
        String applicationName;
        try {
            PackageManager packageManager = AC.context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(AC.context.getPackageName(), 0);
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            // On failure a fixed prefix plus the exception text is returned, so callers never get
            // null.
            applicationName = "App\u935a\u5d85\u74e7\u947e\u5cf0\u5f47\u6fb6\u8fab\u89e6" + e.toString();
        }
        return applicationName;
    }

    /**
     * Synchronized so that on a first run one caller finishes writing the file before another
     * reads it.
     */
    public static synchronized String getID() {
        // sID is local, so the null check below always passes and the file is read on every call.
        String sID = null;
        final String MD5_STR = "androidkit";
        // The file name is a name-based UUID of a constant string, so it is the same on every
        // install and only the contents differ.
        final String INSTALLATION = "INSTALLATION-"
                + UUID.nameUUIDFromBytes(MD5_STR.getBytes());
        try {
            if (sID == null) {
                File installation = new File(AC.context.getFilesDir(),
                        INSTALLATION);
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            }
        } catch (Exception e) {
        }
        // Any I/O failure yields an empty string instead of null.
        return sID == null ? "" : sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file; its content is the UUID text written below, which is ASCII and so
        // decodes back unchanged.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

}
