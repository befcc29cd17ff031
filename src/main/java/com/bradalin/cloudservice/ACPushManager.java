/*
 * Keeps one WebSocket connection to the app gateway and uses it to subscribe to change pushes for
 * data tables. Socket callbacks arrive on the socket's own thread and only post messages to a
 * PushHandler: 0 when the socket opens, 1 for each incoming frame, 2 to reconnect. PushHandler
 * runs the rest: it sends the signed login after open, answers stored callbacks from server
 * replies, and rebuilds the connection. The static seqId ties each request to its reply, and the
 * static pushTables list records which tables must be watched again after a reconnect.
 */
package com.bradalin.cloudservice;

import android.os.Handler;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import android.os.Message;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ACPushManager implements ACPushMgr {

    public static final String TAG = ACPushManager.class.getSimpleName();
    /**
     * Request counter shared by every instance; each request takes the current value as its header
     * seqId and then increments it.
     */
    public static int seqId = 0;
    /**
     * Receiver for "data" frames, set by onReceive; it is replaced, not added to, on each call.
     */
    PayloadCallback<ACPushReceive> callback;
    /**
     * Held by connect and answered later by PushHandler once the loginWithSign reply arrives, not
     * when the socket opens.
     */
    VoidCallback connectCallback;
    /**
     * Static, but the constructor replaces it with an empty list, so creating a second manager
     * drops the tables the first one recorded.
     */
    public static List<ACPushTable> pushTables;
    WebSocketClient client;
    /**
     * True only while the socket is open; watch and unwatch refuse requests while it is false.
     */
    boolean isConnect = false;
    /**
     * Set on the first successful open and not cleared in this class; after that, connect no
     * longer checks for a network.
     */
    boolean hasConnect = false;
    /**
     * Bound to the constructing thread's Looper, so every socket event is handled on that thread
     * rather than on the socket thread.
     */
    Handler handler = new PushHandler(this);
    /**
     * Keyed by the seqId sent in each watch request; PushHandler picks the callback whose key
     * equals the reply's seqId.
     */
    Map<Integer, VoidCallback> watchCallbacks = new HashMap<>();
    Map<Integer, VoidCallback> unwatchCallbacks = new HashMap<>();

    public ACPushManager() {
        pushTables = new ArrayList<>();
        init();
    }

    public void init() {
        try {
            // Builds a fresh client each time it is called; PushHandler calls this again before
            // reconnecting, so the client field is replaced.
            client = new WebSocketClient(new URI(ACConfiguration.getAppGatewayAddr()), new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    LogUtil.d(TAG, "onOpen");
                    // Login is not sent from the socket thread; message 0 makes PushHandler call
                    // loginWithSign.
                    handler.sendEmptyMessage(0);
                    isConnect = true;
                    hasConnect = true;
                }

                @Override
                public void onMessage(String s) {
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    // Text frames become bytes so that text and binary frames both reach
                    // PushHandler as message 1 and go through one decode path.
                    message.obj = s.getBytes();
                    handler.sendMessage(message);
                }

                @Override
                public void onMessage(ByteBuffer byteBuffer) {
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.obj = byteBuffer.array();
                    handler.sendMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    LogUtil.d(TAG, "onClose");
                    isConnect = false;
                    try {
                        // Blocks the socket thread for 5 seconds before asking for a reconnect; if
                        // the sleep is interrupted, no message 2 is posted and no reconnect
                        // happens.
                        Thread.sleep(5000);
                        handler.sendEmptyMessage(2);
                    } catch (InterruptedException e) {
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.d(TAG, "onError");
                    isConnect = false;
                    try {
                        Thread.sleep(5000);
                        handler.sendEmptyMessage(2);
                    } catch (InterruptedException e1) {
                    }

                }
            };
        } catch (URISyntaxException e) {
        }
    }

    @Override
    public void connect(VoidCallback callback) {
        // A missing login is rejected before anything else, even when the socket is already open.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else if (hasConnect || ACUtils.isNetworkConnected()) {
            if (!isConnect) {
                LogUtil.d(TAG, "connecting");
                // Only starts the handshake; the callback stored below is answered when the login
                // reply comes back.
                client.connect();
            } else {
                // With an open socket the callback succeeds at once, yet it is still stored below
                // and would be answered again by a later login reply.
                callback.success();
            }
            connectCallback = callback;
        } else {
            callback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no network available"));
        }
    }

    public void loginWithSign() {
        LogUtil.d(TAG, seqId + ":loginWithSign");
        ACObject params = new ACObject();
        {
            //header
            ACObject header = new ACObject();
            header.put("name", "loginWithSign");
            header.put("type", "json");
            header.put("ver", "1.0.0");
            // The login reply is matched by its name in PushHandler, not by this seqId.
            header.put("seqId", seqId++);
            {
                //verifySign
                ACObject verifySign = new ACObject();
                ACHelper helper = new ACHelper();
                ACSignature acSignature = helper.genSignature();
                verifySign.put("domain", AC.majorDomain);
                // The user id saved in preferences is sent, or 0 when none has been saved.
                verifySign.put("userId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L));
                verifySign.put("timestamp", acSignature.getTimestamp());
                verifySign.put("timeout", acSignature.getTimeout());
                verifySign.put("nonce", acSignature.getNonce());
                verifySign.put("sign", acSignature.getSignature());
                //put
                params.put("header", header);
                params.put("verifySign", verifySign);
                //send
                try {
                    client.send(ACObjectMarshaller.marshal(params));
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void watch(ACPushTable acPushTable, VoidCallback callback) {
        // A request needs an open socket; connect must have succeeded first.
        if (!isConnect) {
            callback.error(new ACException(ACException.CONNECTED_FIRST, "you should use connect first"));
        } else {
            LogUtil.d(TAG, seqId + ":watch");
            // Recorded before the request is sent, so the table is watched again on a reconnect
            // even if this reply is an error.
            pushTables.add(acPushTable);
            // For example, with seqId 7 the callback is stored under 7, the header carries 7 and
            // seqId becomes 8; a reply with seqId 7 fires this callback.
            int tempId = seqId;
            watchCallbacks.put(tempId, callback);
            ACObject params = new ACObject();
            {
                //header
                ACObject header = new ACObject();
                header.put("name", "watch");
                header.put("type", "json");
                header.put("ver", "1.0.0");
                header.put("seqId", seqId++);
                //put
                params.put("header", header);
            }
            {
                //payload
                ACObject payload = new ACObject();
                payload.put("className", acPushTable.getClassName());
                String[] columes = acPushTable.getColumes();
                // Each column goes through add under the same "columes" key, unlike the
                // single-value put calls around it.
                for (String colume : columes) {
                    payload.add("columes", colume);
                }
                payload.put("primaryKey", acPushTable.getPrimaryKey());
                payload.put("opType", acPushTable.getOpType());
                //put
                params.put("payload", payload);
            }
            {
                //verifySign
                ACObject verifySign = new ACObject();
                ACHelper helper = new ACHelper();
                ACSignature acSignature = helper.genSignature();
                verifySign.put("domain", AC.majorDomain);
                verifySign.put("userId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L));
                verifySign.put("timestamp", acSignature.getTimestamp());
                verifySign.put("timeout", acSignature.getTimeout());
                verifySign.put("nonce", acSignature.getNonce());
                verifySign.put("sign", acSignature.getSignature());
                //put
                params.put("verifySign", verifySign);
            }
            try
            {
                // A send failure is reported only through this callback; no server reply will
                // follow for this seqId.
                client.send(ACObjectMarshaller.marshal(params));
            } catch (Exception e) {
                callback.error(new ACException(ACException.INTERNAL_ERROR, e.toString()));
            }
        }
    }

    // Re-sends a watch request for a table that is already tracked in pushTables
    public void rewatch(final ACPushTable acPushTable, VoidCallback voidCallback) {
        // Does not check isConnect and does not add to pushTables, since the table is expected to
        // be listed already.
        LogUtil.d(TAG, seqId + ":rewatch");
        int tempId = seqId;
        watchCallbacks.put(tempId, voidCallback);
        ACObject params = new ACObject();
        {
            //header
            ACObject header = new ACObject();
            // Sent under the name "watch", so the reply goes through PushHandler's watch branch
            // and reaches the callback stored under this seqId.
            header.put("name", "watch");
            header.put("type", "json");
            header.put("ver", "1.0.0");
            header.put("seqId", seqId++);
            //put
            params.put("header", header);
        }
        {
            //payload
            ACObject payload = new ACObject();
            payload.put("className", acPushTable.getClassName());
            String[] columes = acPushTable.getColumes();
            for (String colume : columes) {
                payload.add("columes", colume);
            }
            payload.put("primaryKey", acPushTable.getPrimaryKey());
            payload.put("opType", acPushTable.getOpType());
            //put
            params.put("payload", payload);
        }
        {
            //verifySign
            ACObject verifySign = new ACObject();
            ACHelper helper = new ACHelper();
            ACSignature acSignature = helper.genSignature();
            verifySign.put("domain", AC.majorDomain);
            verifySign.put("userId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L));
            verifySign.put("timestamp", acSignature.getTimestamp());
            verifySign.put("timeout", acSignature.getTimeout());
            verifySign.put("nonce", acSignature.getNonce());
            verifySign.put("sign", acSignature.getSignature());
            //put
            params.put("verifySign", verifySign);
        }
        try
        {
            // Failures here are dropped; the callbacks used for rewatch only log.
            client.send(ACObjectMarshaller.marshal(params));
        } catch (Exception e) {
        }

    }

    @Override
    public void unwatch(ACPushTable acPushTable, VoidCallback callback) {
        // Unlike connect, this checks the network first, even after a connection has succeeded
        // before.
        if (!ACUtils.isNetworkConnected()) {
            callback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no network available"));
        } else if (!isConnect) {
            if (!hasConnect) {
                callback.error(new ACException(ACException.CONNECTED_FIRST, "you should use watch first"));
            } else {
                callback.error(new ACException(ACException.INTERNAL_ERROR, "connect error"));
            }
        } else {
            // Every entry equal to the given table is removed locally before the server confirms,
            // so it will not be watched again after a reconnect.
            Iterator<ACPushTable> iterator = pushTables.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().equals(acPushTable)) {
                    iterator.remove();
                }
            }
            LogUtil.d(TAG, "seqId:" + seqId);
            int tempId = seqId;
            unwatchCallbacks.put(tempId, callback);
            ACObject params = new ACObject();
            {
                //header
                ACObject header = new ACObject();
                header.put("name", "unwatch");
                header.put("type", "json");
                header.put("ver", "1.0.0");
                header.put("seqId", seqId++);
                //put
                params.put("header", header);
            }
            {
                //payload
                ACObject payload = new ACObject();
                payload.put("className", acPushTable.getClassName());
                // Only className and primaryKey identify the subscription to drop; columns and
                // opType are not sent.
                payload.put("primaryKey", acPushTable.getPrimaryKey());
                //put
                params.put("payload", payload);
            }
            {
                //verifySign
                ACObject verifySign = new ACObject();
                ACHelper helper = new ACHelper();
                ACSignature acSignature = helper.genSignature();
                verifySign.put("domain", AC.majorDomain);
                verifySign.put("userId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L));
                verifySign.put("timestamp", acSignature.getTimestamp());
                verifySign.put("timeout", acSignature.getTimeout());
                verifySign.put("nonce", acSignature.getNonce());
                verifySign.put("sign", acSignature.getSignature());
                //put
                params.put("verifySign", verifySign);
            }
            try
            {
                client.send(ACObjectMarshaller.marshal(params));
            } catch (Exception e) {
                callback.error(new ACException(ACException.INTERNAL_ERROR, e.toString()));
            }
        }

    }

    @Override
    public void onReceive(PayloadCallback<ACPushReceive> callback) {
        this.callback = callback;

    }

}
