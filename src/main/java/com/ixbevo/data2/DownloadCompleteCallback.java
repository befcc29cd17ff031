/*
 * Finishes one image download. On success it marks Image_A or Image_B ready on the controller,
 * reached through the FileDownloadCallback, then asks it to commit the new version, which happens
 * only once both flags are set. On failure it only logs, so that image's flag stays false.
 */
package com.ixbevo.data2;

import android.util.Log;

import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;

import java.io.File;

class DownloadCompleteCallback implements VoidCallback {
    final FileDownloadCallback owner;

    DownloadCompleteCallback(FileDownloadCallback mainContext)
    {
        owner = mainContext;
    }

    // 文件下载完成时调用
    @Override
    public void success() {
        Log.i("OTAFilesController","Download success");

        File file;
        if (owner.isImageA) {
            file = new File(owner.owner.sdcardRoot+ "mlog/weatheron/ota/Image_A");
            owner.owner.imageAReady = true;
        }
        else {
            file = new File(owner.owner.sdcardRoot+ "mlog/weatheron/ota/Image_B");
            owner.owner.imageBReady = true;
        }

        Log.i("OTAFilesController","The file is: "+file.toString());
        owner.owner.commitVersionIfReady();

    }

    @Override
    public void error(ACException e) {
        Log.e("OTAFilesController","Download failed "+e.toString());

    }
}
