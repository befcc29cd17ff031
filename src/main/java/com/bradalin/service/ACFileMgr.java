/*
 * File transfers to and from cloud storage, each reporting progress separately from its result.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.ProgressCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.io.File;

/**
 * 文件管理器
 */
public interface ACFileMgr {
    void getDownloadUrl(ACFileInfo info, long expireTime, PayloadCallback<String> callback);

    /**
     * This overload hands back the whole download in memory; the File overload writes it to disk
     * instead.
     */
    void downloadFile(String downloadUrl, ProgressCallback progressCallback, PayloadCallback<byte[]> callback);

    void downloadFile(File file, String downloadUrl, ProgressCallback progressCallback, VoidCallback callback);

    /**
     * Downloads are cancelled by their URL, uploads by their ACFileInfo.
     */
    void cancelDownload(String downloadUrl);

    void uploadFile(ACFileInfo info, ProgressCallback progressCallback, VoidCallback callback);

    void cancelUpload(ACFileInfo info);
}
