/*
 * Moves files between the app and the cloud blob store. getDownloadUrl and uploadFile first send a
 * message to the blobstore service through ACServiceClient, and the reply supplies either a
 * download URL or an upload token. Downloads then run over a shared AsyncHttpClient, and uploads
 * run over a Qiniu UploadManager. Maps keyed by URL or upload key carry state across calls:
 * getDownloadUrl stores the expected CRC that the download handlers check, the download map holds
 * request handles for cancelDownload, and cancelUpload sets a flag that the upload polls. A
 * download is CRC-checked only when getDownloadUrl has completed before downloadFile is called
 * with its URL.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;
import android.os.Handler;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ACFileManager implements ACFileMgr {
    /**
     * Created on the first downloadFile call and reused by every later download of either
     * overload.
     */
    AsyncHttpClient client;
    /**
     * Created on the first successful uploadFileInfo reply and reused by later uploads.
     */
    UploadManager uploadManager;
    /**
     * Holds the request handle of the latest download for each URL. A second download of the same
     * URL replaces the earlier handle, so cancelDownload reaches only the newest one. Entries stay
     * after a download ends.
     */
    Map<String, RequestHandle> downloadCancelMap = new HashMap<String, RequestHandle>();
    /**
     * Maps an upload key to its cancel flag. cancelUpload sets it to true, and the uploader polls
     * it through the cancellation signal.
     */
    Map<String, Boolean> uploadCancelledMap = new HashMap<String, Boolean>();
    /**
     * Expected CRC for each download URL. getDownloadUrl fills it only when the file info carries
     * a CRC, and downloads of URLs absent here skip the check.
     */
    Map<String, Integer> expectedCrcs = new HashMap<String, Integer>();
    /**
     * Per-URL flag that each download sets to true at start and onCrcMessage clears on a mismatch,
     * so onSuccess can hold back the success callback.
     */
    Map<String, Boolean> isCrcSuccess = new HashMap<String, Boolean>();
    /**
     * Bound to the looper of the thread that constructs the manager, so upload progress and
     * results posted through it run on that thread.
     */
    Handler handler = new Handler();

    @Override
    public void getDownloadUrl(final ACFileInfo info, long expireTime, final PayloadCallback<String> callback) {
        // Asks the blobstore service for a download URL that lasts expireTime, sending bucket and
        // file name. The request runs on the shared thread pool, and the reply or failure arrives
        // at the listener below.
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("getDownloadUrl");
        msg.put("bucket", info.getBucket());
        msg.put("name", info.getFilename());
        msg.put("expireTime", expireTime);
        new ACServiceClient(ACConfiguration.BLOBSTORE_SERVICE_NAME, ACConfiguration.BLOBSTORE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode().intValue(), msg.getString("error")));
                } else {
                    String downloadUrl = msg.getString("downloadUrl");
                    // The expected CRC is stored under the returned URL string. A later
                    // downloadFile with exactly that string is checked; any other URL, or a call
                    // made before this reply, skips the check.
                    if (info.isCrc()) {
                        expectedCrcs.put(downloadUrl, info.getCrc());
                    }
                    callback.success(downloadUrl);
                }
            }

            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void downloadFile(final String downloadUrl, final ProgressCallback progressCallback, final PayloadCallback<byte[]> callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }

        // Reset before the request so that a mismatch left from an earlier download of the same
        // URL does not hide this download's success.
        isCrcSuccess.put(downloadUrl, true);
        RequestHandle requestHandle = client.get(downloadUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (isCrcSuccess.get(downloadUrl)) { //如果校验crc码失败，则不调用成功的回调
                    callback.success(responseBody);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    // Percent rounded to two decimals with a point in any locale: 512 of 2048 bytes
                    // gives 25.00. totalSize must be positive for the value to be a number.
                    progressCallback.progress(new Double(df.format(bytesWritten * 100.0F / totalSize)));
                }
            }

            @Override
            public void onCrcMessage(int crcValue) {
                // On a mismatch, the caller gets CHECK_CRC_FAILURE at once. The cleared flag then
                // makes onSuccess skip the success callback if onSuccess runs afterwards, so the
                // caller sees a single error.
                if (expectedCrcs.containsKey(downloadUrl)) {
                    // The stored Integer is unboxed here, so the comparison is by value and not by
                    // reference.
                    if (expectedCrcs.get(downloadUrl) != crcValue) {
                        callback.error(new ACException(ACException.CHECK_CRC_FAILURE, "check crc failed"));
                        isCrcSuccess.put(downloadUrl, false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The HTTP status, for example 404, becomes the error code and is passed along
                // with the throwable.
                callback.error(new ACException(statusCode, error));
            }
        });
        downloadCancelMap.put(downloadUrl, requestHandle);
    }

    /**
     * Follows the same flow as the byte-array overload, except the range handler writes the body
     * into the given file and success carries no payload.
     */
    @Override
    public void downloadFile(File file, final String downloadUrl, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }

        isCrcSuccess.put(downloadUrl, true);
        RequestHandle requestHandle = client.get(downloadUrl,
            new RangeFileAsyncHttpResponseHandler(file) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    callback.error(new ACException(statusCode, throwable));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    if (isCrcSuccess.get(downloadUrl)) {
                        callback.success();
                    }
                }

                @Override
                public void onCrcMessage(int crcValue) {
                    if (expectedCrcs.containsKey(downloadUrl)) {
                        if (expectedCrcs.get(downloadUrl) != crcValue) {
                            callback.error(new ACException(ACException.CHECK_CRC_FAILURE, "check crc failed"));
                            isCrcSuccess.put(downloadUrl, false);
                        }
                    }
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    if (progressCallback != null) {
                        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                        progressCallback.progress(new Double(df.format(bytesWritten * 100.0F / totalSize)));
                    }
                }
            });
        downloadCancelMap.put(downloadUrl, requestHandle);
    }

    @Override
    public void cancelDownload(String downloadUrl) {
        // Unknown URLs are ignored. cancel(true) allows the running request to be interrupted, and
        // the handle stays in the map afterwards.
        if (downloadCancelMap.containsKey(downloadUrl)) {
            downloadCancelMap.get(downloadUrl).cancel(true);
        }
    }

    @Override
    public void uploadFile(final ACFileInfo info, final ProgressCallback progressCallback, final VoidCallback callback) {
        // Either data or a file is required. Without them, the caller gets INVALID_PARAMETERS and
        // the service is never contacted.
        if (info.getData() == null && info.getFile() == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "no input data"));
            return;
        }
        final String uploadKey = this.getUploadKey(info);
        // A leftover true from cancelling an earlier upload of the same bucket and name is reset,
        // so this upload is not cancelled at once. A key that was never cancelled stays absent,
        // which isCancelled also reads as not cancelled.
        if (uploadCancelledMap.containsKey(uploadKey))
            uploadCancelledMap.put(uploadKey, false);
        ACMsg msg = ACMsg.getACMsg("");
        // The first step registers the bucket, name and ACL with the blobstore service. Its reply
        // carries the upload token that the second step, the Qiniu transfer, needs.
        msg.setName("uploadFileInfo");
        msg.put("bucket", info.getBucket());
        msg.put("name", info.getFilename());
        msg.put("acl", info.getACL().toObject());
        new ACServiceClient(ACConfiguration.BLOBSTORE_SERVICE_NAME, ACConfiguration.BLOBSTORE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg,
            new ACMsgListener() {
                @Override
                public void finish(ACMsg msg) {
                    if (msg.isErr()) {
                        callback.error(new ACException(msg.getErrCode().intValue(), msg.getString("error")));
                        return;
                    }
                    String uptoken = msg.getString("uptoken");
                    uploadManager = uploadManager == null ? new UploadManager() : uploadManager;
                    // The only options given are the progress handler and the cancellation signal.
                    // The progress value is multiplied by 100 before formatting, so 0.256 is
                    // reported as 25.60.
                    UploadOptions options = new UploadOptions(null, null, true,
                        new UpProgressHandler() {
                            public void progress(String key, final double percent) {
                                if (progressCallback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                            progressCallback.progress(new Double(df.format(percent * 100)));
                                        }
                                    });
                                }
                            }
                        }, new UpCancellationSignal() {
                        @Override
                        public boolean isCancelled() {
                            // Recomputes the key from info on every poll, so a cancelUpload call
                            // with any info of the same bucket and name stops this transfer.
                            String key = ACFileManager.this.getUploadKey(info);
                            return uploadCancelledMap.containsKey(key) && uploadCancelledMap.get(key);
                        }
                    });
                    UpCompletionHandler completionHandler = new UpCompletionHandler() {
                        public void complete(String key, final ResponseInfo responseInfo, JSONObject jsonObject) {
                            // Both outcomes are posted to the handler so the callback runs on the
                            // manager's thread. A failure is reported as INTERNAL_ERROR with the
                            // response's error text.
                            if (responseInfo.isOK()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.success();
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.error(new ACException(ACException.INTERNAL_ERROR, responseInfo.error));
                                    }
                                });
                            }
                        }
                    };
                    // Byte data wins when both data and a file are set. The object key is the same
                    // string used for the cancel flags.
                    if (info.getData() != null) {
                        uploadManager.put(info.getData(), ACFileManager.this.getUploadKey(info), uptoken, completionHandler, options);
                    } else if (info.getFile() != null) {
                        uploadManager.put(info.getFile(), ACFileManager.this.getUploadKey(info), uptoken, completionHandler, options);
                    }
                }

                public void error(ACException e) {
                    callback.error(e);
                }
            }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancelUpload(ACFileInfo info) {
        uploadCancelledMap.put(getUploadKey(info), true);
    }

    /**
     * Joins bucket and file name with a slash, so bucket photos and name a.png give photos/a.png.
     * This string keys both the cancel flags and the uploaded object.
     */
    final String getUploadKey(ACFileInfo info) {
        return info.getBucket() + "/" + info.getFilename();
    }
}
