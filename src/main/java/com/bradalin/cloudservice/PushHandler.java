/*
 * Runs on the Looper thread every socket event that ACPushManager posts, and owns the protocol
 * side of the connection. After an open it sends the login; for each frame it decodes the reply
 * and, by its "name", answers the connect callback, the watch or unwatch callback stored under the
 * reply's seqId, re-sends watches for all recorded tables, or passes pushed data to the receive
 * callback. A reconnect request rebuilds the client and connects again, and on success it
 * re-watches every recorded table.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Message;

import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;
import com.bradalin.utils.LogUtil;

import java.io.IOException;

class PushHandler extends Handler{

    /**
     * Package-private fields of the manager, such as the client, callbacks and flags, are read and
     * changed directly from here.
     */
    final ACPushManager manager;

    PushHandler(ACPushManager acPushManager) {
        manager = acPushManager;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                LogUtil.d(ACPushManager.TAG, "onConnect");
                manager.loginWithSign();
                break;
            case 1:
                // Message 1 carries the raw frame bytes from either onMessage overload.
                byte[] data = (byte[]) msg.obj;
                ACObject resObj = new ACObject();
                try {
                    ACObjectMarshaller.unmarshal(resObj, data);
                } catch (IOException e) {
                    // A frame that can't be read, truncated or malformed, is dropped.
                    break;
                }
                // The reply's name, errCode, errMsg and seqId are read from the top level of the
                // decoded object.
                String type = resObj.getString("name");
                long errCode = resObj.getLong("errCode");
                String errMsg = resObj.getString("errMsg");
                long seqId = resObj.getLong("seqId");
                switch (type) {
                    case "loginWithSign":
                        if (errCode == 0) {
                            LogUtil.d(ACPushManager.TAG, seqId + ":loginWithSign success");
                            // Login success is what completes connect, not the socket opening.
                            manager.connectCallback.success();
                        } else {
                            LogUtil.d(ACPushManager.TAG, seqId + ":loginWithSign failed[" + errCode + "-->" + errMsg + "]");
                            manager.connectCallback.error(new ACException((int) errCode, errMsg));
                            try {
                                // Closing makes the client's onClose run, which after its 5-second
                                // pause posts message 2, so a rejected login leads to a reconnect
                                // attempt.
                                manager.client.close();
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case "watch":
                        if (errCode == 0) {
                            LogUtil.d(ACPushManager.TAG, seqId + ":watch success");
                            // The long seqId from the reply is compared with each int key; since
                            // keys are unique, at most one callback fires, and none if no request
                            // used that seqId.
                            for (int tempId : manager.watchCallbacks.keySet()) {
                                if (seqId == tempId) {
                                    manager.watchCallbacks.get(tempId).success();
                                }
                            }
                        } else {
                            LogUtil.d(ACPushManager.TAG, seqId + ":watch failed[" + errCode + "-->" + errMsg + "]");
                            for (int tempId : manager.watchCallbacks.keySet()) {
                                if (seqId == tempId) {
                                    manager.watchCallbacks.get(tempId).error(new ACException((int) errCode, errMsg));
                                }
                            }
                        }
                        break;
                    case "unwatch":
                        if (errCode == 0) {
                            LogUtil.d(ACPushManager.TAG, seqId + ":unwatch success");
                            for (int tempId : manager.unwatchCallbacks.keySet()) {
                                if (seqId == tempId) {
                                    manager.unwatchCallbacks.get(tempId).success();
                                }
                            }
                        } else {
                            LogUtil.d(ACPushManager.TAG, seqId + ":unwatch failed[" + errCode + "-->" + errMsg + "]");
                            for (int tempId : manager.unwatchCallbacks.keySet()) {
                                if (seqId == tempId) {
                                    manager.unwatchCallbacks.get(tempId).error(new ACException((int) errCode, errMsg));
                                }
                            }
                        }
                        break;
                    // Sent by the server, not a reply; every recorded table is watched again with
                    // callbacks that only log.
                    case "rewatch":
                        LogUtil.d(ACPushManager.TAG, seqId + ":rewatch");
                        for (ACPushTable acPushTable : ACPushManager.pushTables) {
                            manager.rewatch(acPushTable, new VoidCallback() {
                                @Override
                                public void success() {
                                    LogUtil.d(ACPushManager.TAG, "rewatch success");
                                }

                                @Override
                                public void error(ACException e) {
                                    LogUtil.d(ACPushManager.TAG, "rewatch failed:" + e.getErrorCode() + "-->" + e.getMessage());
                                }
                            });
                        }
                        break;
                    case "data":
                        ACObject payload = resObj.getACObject("payload");
                        LogUtil.d(ACPushManager.TAG, "receive:\n" + payload.toString());
                        String className = payload.getString("className");
                        long opType = payload.getLong("opType");
                        ACObject _data = payload.getACObject("data");
                        // Each pushed change reaches the single receiver set through onReceive.
                        manager.callback.success(new ACPushReceive(className, opType, _data));
                        break;
                }
                break;
            case 2:
                //重连
                LogUtil.d(ACPushManager.TAG, "rewatching");
                // A new client is built first so that connect below opens a fresh socket instead
                // of reusing the closed one.
                manager.init();
                // After a successful connection, or when no caller has ever asked to connect, a
                // new callback is used that re-watches every recorded table once login succeeds;
                // otherwise the caller's own pending connect callback is retried.
                if (manager.hasConnect || manager.connectCallback == null) {
                    manager.connect(new VoidCallback() {
                        @Override
                        public void success() {
                            for (ACPushTable acPushTable: ACPushManager.pushTables) {
                                manager.rewatch(acPushTable, new VoidCallback() {
                                    @Override
                                    public void success() {
                                        LogUtil.d(ACPushManager.TAG, "rewatch success");
                                    }

                                    @Override
                                    public void error(ACException e) {
                                        LogUtil.d(ACPushManager.TAG, "rewatch failed:" + e.getErrorCode() + "-->" + e.getMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void error(ACException e) {
                            LogUtil.d(ACPushManager.TAG, "connect failed:" + e.getErrorCode() + "-->" + e.getMessage());
                        }
                    });
                } else {
                    // The caller's callback gets the result of this retry, but recorded tables are
                    // not re-watched on this path.
                    manager.connect(manager.connectCallback);
                }
                break;
            default:
                break;
        }
    }
}
