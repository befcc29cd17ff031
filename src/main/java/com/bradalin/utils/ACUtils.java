/*
 * Static helpers that check connectivity through the shared AC.context, read a whole stream into
 * bytes, and make a folder under external storage. Both connectivity checks need AC.context set
 * before they are called.
 */
package com.bradalin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.bradalin.cloudservice.AC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ACUtils {

    public static boolean isWifiConnected() {
        return DeviceUtil.isWifiConnected(AC.context);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) AC.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means nothing is up, so the method returns false instead of
        // dereferencing null.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] inToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 4096-byte buffer only sets the chunk size. The output grows to hold the whole
        // stream, so a large stream ends up fully in memory.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Makes the folder dir (relative to the external storage root) if it is missing.
     */
    public static File createSDDir(String dir) {
        File file = new File(Environment.getExternalStorageDirectory(), dir);
        // mkdirs returns false both when the folder already exists and when it cannot be made. The
        // result is dropped either way, and the File is returned.
        file.mkdirs();
        return file;
    }
}
