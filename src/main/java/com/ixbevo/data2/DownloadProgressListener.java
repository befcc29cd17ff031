/*
 * Receives progress reports for one image download and discards them, since progress has an empty
 * body.
 */
package com.ixbevo.data2;

import com.bradalin.cloudservice.ProgressCallback;

class DownloadProgressListener implements ProgressCallback{

    final FileDownloadCallback owner;

    DownloadProgressListener(FileDownloadCallback mainContext)
    {
        owner = mainContext;
    }

    @Override
    public void progress(double percent) {
    }
}
