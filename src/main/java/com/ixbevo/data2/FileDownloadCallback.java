/*
 * Receives the download URL for one image and writes that image into a fresh file. isImageA picks
 * Image_A or Image_B under the controller's sdcardRoot. The old file is deleted and an empty one
 * created before fileManager.downloadFile writes to it, with a DownloadProgressListener and a
 * DownloadCompleteCallback that both point back here.
 */
package com.ixbevo.data2;

import android.util.Log;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileMgr;

import java.io.File;

class FileDownloadCallback implements PayloadCallback<String> {
    final OtaFilesController owner;
    final boolean isImageA;
    final ACFileMgr fileManager;

    FileDownloadCallback(OtaFilesController mainContext,boolean isToDownloadA, ACFileMgr acFileManager) {
        owner = mainContext;
        isImageA = isToDownloadA;
        fileManager = acFileManager;
    }
    @Override
    public void success(String url) {
            onDownloadUrl(url);
    }


    public void onDownloadUrl(String url)
    {
        File file;
        try {
            if(isImageA)
            {
                file = new File(owner.sdcardRoot+ "mlog/weatheron/ota/Image_A");
            }
            else
            {
                file = new File(owner.sdcardRoot+ "mlog/weatheron/ota/Image_B");
            }
            try {
                if (file.exists()) {
                    if (!file.delete()) {
                        Log.e("OTAFilesController","Can't delete the existing file!");
                        // Returning here skips the download, so this image's ready flag never
                        // turns true and commitVersionIfReady never saves the new version.
                        return;
                    }
                }
                if (!file.createNewFile()) {
                    Log.e("OTAFilesController","Can't create the new file!");
                    return;
                }
            } catch (Exception e) {
                Log.e("OTAFilesController","Catch exception in file create:"+e.toString());
                return;
            }
            Log.i("OTAFilesController","the file path "+file.getPath());
        } catch (Exception e) {
            Log.e("OTAFilesController","create image file error: " + e.toString());
            return;
        }

        fileManager.downloadFile(file, url,
                new DownloadProgressListener(this),
                new DownloadCompleteCallback(this));
    }

    @Override
    public void error(ACException e) {
        // A failed URL request only logs, and no download starts for this image.
        Log.e("OTAFilesController","get url error: " + e.toString());
    }
}
