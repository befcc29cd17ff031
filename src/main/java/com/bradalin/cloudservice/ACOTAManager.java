/*
 * Sends over-the-air update requests to the OTA service as named ACMsg messages. Each method first
 * checks its arguments and then the login state, and reports a failure of either straight to the
 * callback without building a request. Otherwise an ACServiceClient sends the message on
 * AsyncTask's thread pool. Its listener turns an error reply into an ACException and a normal
 * reply into an ACOTAUpgradeInfo or a plain success.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.bradalin.service.ACObject;

import java.util.ArrayList;
import java.util.List;

public class ACOTAManager implements ACOTAMgr {
    @Override
    public void checkUpdate(String serviceId, long deviceId, final PayloadCallback<ACOTAUpgradeInfo> callback) {
        // The early return means the callback gets a single INVALID_PARAMETERS error and neither
        // the login check nor the request runs.
        if(deviceId<=0 || serviceId.length()<=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // When not logged in, the else branch is skipped, so no message is created and no request
        // is sent.
        if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        }else {
            final ACMsg acMsg = ACMsg.getACMsg(serviceId);
            acMsg.setName("checkUpdate");
            acMsg.put("deviceId", deviceId);
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // waiting its turn on AsyncTask's serial executor.
            new ACServiceClient(ACConfiguration.OTA_SERVICE_NAME, ACConfiguration.OTA_SERVICE_VERSION, ACConfiguration.getRouterAddr(), acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    // A server-side error keeps its own code and error text; a transport failure
                    // arrives instead through error below and is passed on unchanged.
                    if(acMsg.isErr()) {
                        callback.error(new ACException(acMsg.getErrCode(), acMsg.getString("error")));
                    }else {
                        // Only the three version strings are read here; the mode and file list
                        // come only from checkBluetoothUpdate.
                        ACOTAUpgradeInfo upgradeInfo = new ACOTAUpgradeInfo((String)acMsg.get("oldVersion"),(String)acMsg.get("newVersion"),(String)acMsg.get("upgradeLog"));
                        callback.success(upgradeInfo);
                    }
                }
                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void confirmUpdate(String serviceId, long deviceId, String newVersion, final VoidCallback callback) {
        // An empty newVersion or serviceId ends the call with INVALID_PARAMETERS; deviceId is sent
        // as given.
        if(newVersion.length()<=0 || serviceId.length()<=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        }else {
            final ACMsg acMsg = ACMsg.getACMsg(serviceId);
            acMsg.setName("confirmUpdate");
            acMsg.put("deviceId", deviceId);
            acMsg.put("newVersion", newVersion);
            new ACServiceClient(ACConfiguration.OTA_SERVICE_NAME, ACConfiguration.OTA_SERVICE_VERSION, ACConfiguration.getRouterAddr(), acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if (acMsg.isErr()) {
                        callback.error(new ACException(acMsg.getErrCode(), acMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void checkBluetoothUpdate(String serviceId, ACOTACheckInfo checkInfo, final PayloadCallback<ACOTAUpgradeInfo> callback) {
        // All three strings must be non-empty; channel, batch and regional are sent without
        // checks.
        if(serviceId.length()<= 0 || checkInfo.getVersion().length() <= 0 || checkInfo.getPhysicalDeviceId().length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        }else {
            final ACMsg acMsg = ACMsg.getACMsg(serviceId);
            // The physical device id string goes under the same deviceId key that carries the
            // numeric id in the other two requests.
            acMsg.setName("checkOtaVersion");
            acMsg.put("channel", checkInfo.getChannel());
            acMsg.put("batch", checkInfo.getBatch());
            acMsg.put("deviceId", checkInfo.getPhysicalDeviceId());
            acMsg.put("version", checkInfo.getVersion());
            acMsg.put("regional", checkInfo.getRegional());
            acMsg.put("otaType", 1);
            new ACServiceClient(ACConfiguration.OTA_SERVICE_NAME, ACConfiguration.OTA_SERVICE_VERSION, ACConfiguration.getRouterAddr(), acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if(acMsg.isErr()) {
                        callback.error(new ACException(acMsg.getErrCode(), acMsg.getString("error")));
                    }else {
                        String oldVersion = acMsg.getString("oldVersion");
                        String newVersion = acMsg.getString("newVersion");
                        long otaMode = acMsg.getLong("otaMode");
                        String upgradeLog = acMsg.getString("upgradeLog");
                        String bucket = acMsg.getString("bucket");
                        List<ACObject> files = (List<ACObject>) acMsg.get("files");
                        // A reply without files gives an empty acFiles list instead of failing in
                        // the loop.
                        if(files  == null){
                            files = new ArrayList<>();
                        }
                        List<ACFileInfo> acFiles = new ArrayList<>();
                        // Every entry shares the single top-level bucket, so two files named a and
                        // b give two ACFileInfo objects with that same bucket, each with its own
                        // checksum.
                        for(ACObject file : files){
                            String fileName = file.getString("name");
                            int checkNum = file.getInt("checksum");
                            acFiles.add(new ACFileInfo(bucket,fileName,checkNum));
                        }

                        ACOTAUpgradeInfo upgradeInfo = new ACOTAUpgradeInfo(oldVersion,newVersion,upgradeLog, otaMode,acFiles);
                        callback.success(upgradeInfo);
                    }
                }
                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
