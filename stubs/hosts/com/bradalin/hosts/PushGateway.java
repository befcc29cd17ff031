package com.bradalin.hosts;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud's app gateway (table watch push), a WebSocket server (Java-WebSocket) on a
 * free loopback port, started by CloudHost. Each request frame is JSON with "header" {name,
 * seqId}, "verifySign" {userId, timestamp, timeout, nonce, sign} (checked against the user's
 * token as CloudHost does) and, for watch and unwatch, "payload" {className, primaryKey[, columes,
 * opType]}. The answer is flat: {name, errCode, errMsg, seqId}. A watch holds until unwatched or
 * the connection closes; CloudHost.writeRecord sends every matching watch (same class, every
 * primary key field equal, same opType unless the watch's is 0) a "data" frame with payload
 * {className, opType, data}, data cut down to the watch's columns when it names any.
 */
class PushGateway extends WebSocketServer {

    static class Watch {
        WebSocket conn;
        String className;
        Map<String, Object> primaryKey;
        List<String> columes;
        long opType;
    }

    private final CloudHost cloud;
    private final ObjectMapper json = new ObjectMapper();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();

    PushGateway(CloudHost cloud) throws IOException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort()));
        this.cloud = cloud;
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Watch watch : watches) {
            if (watch.conn == conn) {
                watches.remove(watch);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        onMessage(conn, new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(WebSocket conn, String message) {
        try {
            Map<String, Object> request = json.readValue(message, Map.class);
            Map<String, Object> header = (Map<String, Object>) request.get("header");
            Map<String, Object> sign = (Map<String, Object>) request.get("verifySign");
            Map<String, Object> payload = (Map<String, Object>) request.get("payload");
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("name", header.get("name"));
            reply.put("errCode", 0);
            reply.put("errMsg", "");
            reply.put("seqId", header.get("seqId"));
            if (sign == null || cloud.signed(String.valueOf(sign.get("userId")), String.valueOf(sign.get("timeout")),
                    String.valueOf(sign.get("timestamp")), String.valueOf(sign.get("nonce")), (String) sign.get("sign")) == null) {
                reply.put("errCode", CloudHost.NO_AUTH);
                reply.put("errMsg", "invalid signature");
            } else if ("watch".equals(header.get("name"))) {
                Watch watch = new Watch();
                watch.conn = conn;
                watch.className = (String) payload.get("className");
                watch.primaryKey = (Map<String, Object>) payload.get("primaryKey");
                watch.columes = (List<String>) payload.get("columes");
                watch.opType = payload.get("opType") == null ? 0 : ((Number) payload.get("opType")).longValue();
                watches.add(watch);
            } else if ("unwatch".equals(header.get("name"))) {
                for (Watch watch : watches) {
                    if (watch.conn == conn && watch.className.equals(payload.get("className"))
                            && String.valueOf(watch.primaryKey).equals(String.valueOf(payload.get("primaryKey")))) {
                        watches.remove(watch);
                    }
                }
            }
            conn.send(json.writeValueAsString(reply));
        } catch (Exception e) {
            conn.close(1002);
        }
    }

    void publish(String className, int opType, Map<String, Object> record) {
        for (Watch watch : watches) {
            boolean match = watch.className.equals(className) && (watch.opType == 0 || watch.opType == opType);
            if (watch.primaryKey != null) {
                for (Map.Entry<String, Object> e : watch.primaryKey.entrySet()) {
                    match &= String.valueOf(e.getValue()).equals(String.valueOf(record.get(e.getKey())));
                }
            }
            if (!match) {
                continue;
            }
            Map<String, Object> data = new LinkedHashMap<>(record);
            if (watch.columes != null && !watch.columes.isEmpty()) {
                data.keySet().retainAll(watch.columes);
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("className", className);
            payload.put("opType", opType);
            payload.put("data", data);
            Map<String, Object> frame = new LinkedHashMap<>();
            frame.put("name", "data");
            frame.put("errCode", 0);
            frame.put("errMsg", "");
            frame.put("seqId", 0);
            frame.put("payload", payload);
            try {
                watch.conn.send(json.writeValueAsString(frame));
            } catch (Exception e) {
                watches.remove(watch);
            }
        }
    }
}
