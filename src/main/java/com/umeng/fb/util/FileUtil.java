/*
 * Path check that returns false for a null or empty path without touching the file system.
 */
package com.umeng.fb.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtil {

    /** True when the path names an existing file. */
    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
