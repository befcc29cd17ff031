/*
 * serve() handles every request through one HttpServer context on a loopback port. It sends
 * /upload and /files/ to the file host and routes other paths by their /service/vN/name form to
 * one method per service, all run while holding the instance's monitor, as serveUpload and
 * serveFile are too. Handlers report errors by throwing Fail, which serve() turns into an "Err"
 * message; a byte array returned by device() makes the reply octet-stream instead of JSON. Tokens
 * are issued by session() on register, login and password changes, and auth() checks every other
 * call against them.
 */
package com.bradalin.hosts;

import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACKLVDeviceMsgMarshaller;
import com.bradalin.service.ACKLVObject;
import com.bradalin.utils.Crc16Util;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the cloud behind the SDK (com.bradalin): the router's HTTP services, the file host,
 * the query engine and (through PushGateway) the app gateway, all on free loopback ports and
 * kept in memory. Requests are ACServiceClient's: POST /SERVICE/vVER/NAME with the message keys as
 * an x-zc-object (or text/json) body, or in the query of an octet-stream request. A reply is 200
 * with X-Zc-Msg-Name (the request's name), an exact Content-Type and a Content-Length; an error
 * reply is named "Err" and carries "errorCode" (one of the codes below) and "error". Calls other
 * than sign-up and login must carry a valid user signature: SHA-1 hex of timeout + timestamp +
 * nonce + the user's token.
 *
 * Services: zc-account (verify codes, register, login, open ids, profile, password, phone,
 * nickname), zc-device (groups, members, devices, sendToDevice answered by the device record: the
 * KLV entries sent are stored in the device's state and the reply, with the same code, is the
 * whole state), zc-bind (homes, rooms, devices, users, share codes), zc-blobstore (upload token,
 * download URL) with the file host (POST /upload from the upload client, GET /files/...),
 * zc-ota (checkUpdate, confirmUpdate, checkOtaVersion), zc-queryengine (write) and the app's own
 * service "WeatherLog" (takes the records of every list in the message, answers "count").
 *
 * Public API for tests and the start:
 *   CloudHost cloud = CloudHost.start();        // free loopback ports
 *   AC.setRouterAddress(cloud.routerAddr());     // also AC.setQueryEngineAddress
 *   AC.setAppGatewayAddress(cloud.gatewayUrl());
 *   cloud.registerAccount(account, password, nickName) -> userId
 *   cloud.verifyCode(account)                    // the code last "sent" to the account
 *   cloud.addDevice(subDomain, subDomainId, physicalDeviceId, version) -> deviceId
 *   cloud.setDeviceOnline(physicalDeviceId, online)
 *   cloud.addFile(bucket, name, bytes) -> checksum (CRC-16/CCITT); cloud.file(bucket, name)
 *   cloud.addOta(serviceId, version, upgradeLog, bucket, files)  // files: name -> bytes, in order
 *   cloud.weatherLog()                           // the records WeatherLog took
 *   cloud.events(collection)                     // what the query engine was sent
 *   cloud.writeRecord(className, opType, record) // a table change, pushed to its watchers
 *   cloud.stop()
 */
public class CloudHost {
    public static final int BAD_REQUEST = 3000;
    public static final int NO_AUTH = 3001;
    public static final int NOT_FOUND = 3002;
    public static final int EXISTS = 3003;
    public static final int WRONG_CODE = 3004;
    public static final int WRONG_PASSWORD = 3005;
    public static final int FORBIDDEN = 3006;
    public static final int OFFLINE = 3007;

    static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class User {
        long id;
        String phone, email, password, nickName, token;
        Map<String, Object> profile = new LinkedHashMap<>();
        Map<String, String> openIds = new LinkedHashMap<>();
    }

    static class Device {
        long id, subDomainId;
        String subDomain, physicalId, version, aesKey;
        boolean online = true;
        ACKLVObject state = new ACKLVObject();
    }

    static class Group {
        long id, owner, status = 1;
        String name;
        Map<Long, Object[]> members = new LinkedHashMap<>(); // userId -> {name, status, type}
        Map<Long, Object[]> devices = new LinkedHashMap<>(); // deviceId -> {name, status, masterDeviceId}
    }

    static class Home {
        long id, owner;
        String name;
        Map<Long, Long> users = new LinkedHashMap<>();      // userId -> userType (1 owner)
        Map<Long, String> devices = new LinkedHashMap<>();  // deviceId -> name
        Map<Long, Long> deviceRoom = new HashMap<>();
        Map<Long, String[]> rooms = new LinkedHashMap<>();  // roomId -> {name, owner}
    }

    static class StoredFile {
        byte[] data;
        Map<String, Object> acl;
    }

    static class Ota {
        String version, log, bucket;
        Map<String, byte[]> files;
    }

    private final ObjectMapper json = new ObjectMapper();
    private final Random random = new Random();
    private long nextId = 1000;
    private HttpServer server;
    private PushGateway gateway;
    final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Home> homes = new LinkedHashMap<>();
    private final Map<String, Object[]> shareCodes = new HashMap<>(); // code -> {homeId, deadline}
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, Object[]> upTokens = new HashMap<>();   // token -> {bucket/name, acl}
    private final Map<String, Object[]> downloads = new HashMap<>();  // token -> {bucket/name, deadline}
    private final Map<String, Ota> otas = new HashMap<>();
    private final List<Map<String, Object>> weatherLog = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> events = new HashMap<>();

    public static CloudHost start() throws IOException {
        CloudHost cloud = new CloudHost();
        cloud.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                cloud.serve(exchange);
            }
        });
        cloud.server.start();
        cloud.gateway = new PushGateway(cloud);
        cloud.gateway.start();
        return cloud;
    }

    public void stop() throws Exception {
        server.stop(0);
        // Java-WebSocket's stop() can deadlock with its selector thread over a closing
        // connection: stop on a daemon thread and wait a bounded time.
        Thread stopper = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    gateway.stop();
                } catch (Exception ignored) {
                }
            }
        });
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(2000);
    }

    public String routerAddr() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String gatewayUrl() {
        return "http://127.0.0.1:" + gateway.getPort();
    }

    public synchronized long registerAccount(String account, String password, String nickName) {
        User user = new User();
        user.id = nextId++;
        setAccount(user, account);
        user.password = password;
        user.nickName = nickName;
        users.put(user.id, user);
        return user.id;
    }

    public synchronized String verifyCode(String account) {
        return verifyCodes.get(account);
    }

    public synchronized long addDevice(String subDomain, long subDomainId, String physicalDeviceId, String version) {
        Device device = new Device();
        device.id = nextId++;
        device.subDomain = subDomain;
        device.subDomainId = subDomainId;
        device.physicalId = physicalDeviceId;
        device.version = version;
        device.aesKey = Long.toHexString(random.nextLong());
        devices.put(physicalDeviceId, device);
        return device.id;
    }

    public synchronized void setDeviceOnline(String physicalDeviceId, boolean online) {
        devices.get(physicalDeviceId).online = online;
    }

    public synchronized int addFile(String bucket, String name, byte[] data) {
        StoredFile file = new StoredFile();
        file.data = data;
        files.put(bucket + "/" + name, file);
        return Crc16Util.getCrc16(data, data.length) & 0xFFFF;
    }

    public synchronized byte[] file(String bucket, String name) {
        StoredFile file = files.get(bucket + "/" + name);
        return file == null ? null : file.data;
    }

    public synchronized void addOta(String serviceId, String version, String upgradeLog, String bucket, Map<String, byte[]> otaFiles) {
        Ota ota = new Ota();
        ota.version = version;
        ota.log = upgradeLog;
        ota.bucket = bucket;
        ota.files = new LinkedHashMap<>(otaFiles);
        for (Map.Entry<String, byte[]> e : otaFiles.entrySet()) {
            addFile(bucket, e.getKey(), e.getValue());
        }
        otas.put(serviceId, ota);
    }

    public synchronized List<Map<String, Object>> weatherLog() {
        return new ArrayList<>(weatherLog);
    }

    public synchronized List<Map<String, Object>> events(String collection) {
        List<Map<String, Object>> list = events.get(collection);
        return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(list);
    }

    public void writeRecord(String className, int opType, Map<String, Object> record) {
        gateway.publish(className, opType, record);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        if (path.equals("/upload")) {
            serveUpload(ex, query, body);
            return;
        }
        if (path.startsWith("/files/")) {
            serveFile(ex, path.substring("/files/".length()), query);
            return;
        }
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[2].startsWith("v")) {
            send(ex, 404, "text/plain", "no such path".getBytes(), null);
            return;
        }
        String service = parts[1];
        String name = parts[3];
        Headers h = ex.getRequestHeaders();
        String type = h.getFirst("Content-Type");
        Map<String, Object> args = new LinkedHashMap<>(query);
        if ("application/x-zc-object".equals(type) || "text/json".equals(type)) {
            if (body.length > 0) {
                args.putAll(json.readValue(body, Map.class));
            }
        } else if (!"application/octet-stream".equals(type)) {
            send(ex, 400, "text/plain", "wrong content type".getBytes(), null);
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, String> attrs = new LinkedHashMap<>();
        byte[] octets = null;
        try {
            synchronized (this) {
                switch (service) {
                    case "zc-account":
                        account(name, args, h, out);
                        break;
                    case "zc-device":
                        octets = device(name, args, h, out, attrs, body);
                        break;
                    case "zc-bind":
                        bind(name, args, h, out);
                        break;
                    case "zc-blobstore":
                        blobstore(name, args, h, out);
                        break;
                    case "zc-ota":
                        ota(name, args, h, out);
                        break;
                    case "zc-queryengine":
                        List<Map<String, Object>> list = events.get(query.get("collection"));
                        if (list == null) {
                            events.put(query.get("collection"), list = new ArrayList<>());
                        }
                        list.add(args);
                        break;
                    case "WeatherLog":
                        auth(h);
                        int count = 0;
                        for (Object value : args.values()) {
                            if (value instanceof List) {
                                for (Object record : (List<?>) value) {
                                    weatherLog.add(record instanceof Map ? (Map<String, Object>) record
                                            : java.util.Collections.<String, Object>singletonMap("value", record));
                                    count++;
                                }
                            }
                        }
                        out.put("count", count);
                        break;
                    default:
                        send(ex, 404, "text/plain", ("no such service: " + service).getBytes(), null);
                        return;
                }
            }
        } catch (Fail f) {
            out.clear();
            out.put("errorCode", f.code);
            out.put("error", f.getMessage());
            attrs.clear();
            name = "Err";
            octets = null;
        }
        ex.getResponseHeaders().set("X-Zc-Msg-Name", name);
        if (octets != null) {
            send(ex, 200, "application/octet-stream", octets, attrs);
        } else {
            send(ex, 200, "application/x-zc-object", json.writeValueAsBytes(out), attrs);
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] body, Map<String, String> attrs) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (attrs != null) {
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                ex.getResponseHeaders().set("X-Zc-Msg-Attr_" + e.getKey(), e.getValue());
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    // ---- argument and session helpers ----

    private static String str(Map<String, Object> args, String key) throws Fail {
        Object value = args.get(key);
        if (value == null || value.toString().isEmpty()) {
            throw new Fail(BAD_REQUEST, "missing " + key);
        }
        return value.toString();
    }

    private static long num(Map<String, Object> args, String key) throws Fail {
        try {
            return Long.parseLong(str(args, key));
        } catch (NumberFormatException e) {
            throw new Fail(BAD_REQUEST, "bad " + key);
        }
    }

    static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user whose token signed timeout + timestamp + nonce, or null.
     */
    synchronized User signed(String userId, String timeout, String timestamp, String nonce, String sign) {
        User user;
        try {
            user = users.get(Long.parseLong(userId));
        } catch (NumberFormatException e) {
            return null;
        }
        if (user == null || user.token == null || sign == null || !sign.equals(sha1(timeout + timestamp + nonce + user.token))) {
            return null;
        }
        return user;
    }

    private User auth(Headers h) throws Fail {
        User user = signed(h.getFirst("X-Zc-User-Id"), h.getFirst("X-Zc-Timeout"), h.getFirst("X-Zc-Timestamp"),
                h.getFirst("X-Zc-Nonce"), h.getFirst("X-Zc-User-Signature"));
        if (user == null) {
            throw new Fail(NO_AUTH, "invalid signature");
        }
        return user;
    }

    private User byAccount(String account) {
        for (User user : users.values()) {
            if (account.equals(user.phone) || account.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    private static void setAccount(User user, String account) {
        if (account.contains("@")) {
            user.email = account;
        } else {
            user.phone = account;
        }
    }

    private void checkCode(String account, Map<String, Object> args) throws Fail {
        if (!str(args, "verifyCode").equals(verifyCodes.get(account))) {
            throw new Fail(WRONG_CODE, "wrong verify code");
        }
        verifyCodes.remove(account);
    }

    private void session(User user, Map<String, Object> out) {
        user.token = UUID.randomUUID().toString();
        out.put("userId", user.id);
        out.put("token", user.token);
        out.put("nickName", user.nickName);
    }

    private static String account(Map<String, Object> args) {
        Object phone = args.get("phone");
        return phone != null && !phone.toString().isEmpty() ? phone.toString() : (String) args.get("email");
    }

    // ---- zc-account ----

    private void account(String name, Map<String, Object> args, Headers h, Map<String, Object> out) throws Fail {
        User user;
        switch (name) {
            case "sendVerifyCode":
                verifyCodes.put(str(args, "account"), String.format("%06d", random.nextInt(1000000)));
                return;
            case "checkVerifyCode":
                out.put("valid", str(args, "verifyCode").equals(verifyCodes.get(str(args, "account"))));
                return;
            case "checkExist":
                out.put("exist", byAccount(str(args, "account")) != null);
                return;
            case "register":
                String account = account(args);
                if (account == null || account.isEmpty()) {
                    throw new Fail(BAD_REQUEST, "missing account");
                }
                if (byAccount(account) != null) {
                    throw new Fail(EXISTS, "account exists");
                }
                checkCode(account, args);
                user = users.get(registerAccount(account, str(args, "password"), (String) args.get("nickName")));
                session(user, out);
                return;
            case "login":
                user = byAccount(str(args, "account"));
                if (user == null || !str(args, "password").equals(user.password)) {
                    throw new Fail(WRONG_PASSWORD, "wrong account or password");
                }
                session(user, out);
                return;
            case "loginWithOpenId":
                user = null;
                for (User u : users.values()) {
                    if (str(args, "openId").equals(u.openIds.get(str(args, "provider")))) {
                        user = u;
                    }
                }
                if (user == null) {
                    user = new User();
                    user.id = nextId++;
                    users.put(user.id, user);
                    user.openIds.put(str(args, "provider"), str(args, "openId"));
                }
                str(args, "accessToken");
                session(user, out);
                return;
            case "resetPassword":
                user = byAccount(str(args, "account"));
                if (user == null) {
                    throw new Fail(NOT_FOUND, "no such account");
                }
                checkCode(str(args, "account"), args);
                user.password = str(args, "password");
                session(user, out);
                return;
            default:
                break;
        }
        user = auth(h);
        switch (name) {
            case "bindWithOpenId":
                for (User u : users.values()) {
                    if (u != user && str(args, "openId").equals(u.openIds.get(str(args, "provider")))) {
                        throw new Fail(EXISTS, "open id bound to another user");
                    }
                }
                user.openIds.put(str(args, "provider"), str(args, "openId"));
                return;
            case "bindWithAccount":
                String account = account(args);
                if (byAccount(account) != null) {
                    throw new Fail(EXISTS, "account exists");
                }
                checkCode(account, args);
                setAccount(user, account);
                user.password = str(args, "password");
                if (args.get("nickName") != null) {
                    user.nickName = (String) args.get("nickName");
                }
                return;
            case "listAllOpenIds":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map.Entry<String, String> e : user.openIds.entrySet()) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("openId", e.getValue());
                    item.put("provider", e.getKey());
                    list.add(item);
                }
                out.put("openIds", list);
                return;
            case "changePhone":
                if (!str(args, "password").equals(user.password)) {
                    throw new Fail(WRONG_PASSWORD, "wrong password");
                }
                if (byAccount(str(args, "phone")) != null) {
                    throw new Fail(EXISTS, "account exists");
                }
                checkCode(str(args, "phone"), args);
                user.phone = str(args, "phone");
                return;
            case "changeNickName":
                user.nickName = str(args, "nickName");
                return;
            case "changePassword":
                if (!str(args, "old").equals(user.password)) {
                    throw new Fail(WRONG_PASSWORD, "wrong password");
                }
                user.password = str(args, "new");
                session(user, out);
                return;
            case "setUserProfile":
                user.profile.putAll((Map<String, Object>) args.get("userProfile"));
                return;
            case "getUserProfile":
                out.put("userProfile", user.profile);
                return;
            default:
                throw new Fail(NOT_FOUND, "no such method: " + name);
        }
    }

    // ---- zc-device: groups, members, devices ----

    private Group group(Map<String, Object> args, User user) throws Fail {
        Group group = groups.get(num(args, "groupId"));
        if (group == null) {
            throw new Fail(NOT_FOUND, "no such group");
        }
        if (!group.members.containsKey(user.id)) {
            throw new Fail(FORBIDDEN, "not a member");
        }
        return group;
    }

    private Device deviceById(long deviceId) throws Fail {
        for (Device device : devices.values()) {
            if (device.id == deviceId) {
                return device;
            }
        }
        throw new Fail(NOT_FOUND, "no such device");
    }

    private Device deviceByPhysicalId(String subDomain, String physicalId) throws Fail {
        Device device = devices.get(physicalId);
        if (device == null || !device.subDomain.equals(subDomain)) {
            throw new Fail(NOT_FOUND, "no such device");
        }
        return device;
    }

    private byte[] device(String name, Map<String, Object> args, Headers h, Map<String, Object> out,
                          Map<String, String> attrs, byte[] body) throws Fail {
        User user = auth(h);
        Group group;
        Object[] entry;
        switch (name) {
            case "createGroup":
                group = new Group();
                group.id = nextId++;
                group.name = str(args, "name");
                group.owner = user.id;
                group.members.put(user.id, new Object[]{user.nickName, 1L, 1L});
                groups.put(group.id, group);
                out.put("groupId", group.id);
                return null;
            case "listGroups":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Group g : groups.values()) {
                    if (g.members.containsKey(user.id)) {
                        list.add(item("groupId", g.id, "name", g.name, "owner", g.owner, "status", g.status));
                    }
                }
                out.put("groups", list);
                return null;
            case "sendToDevice":
                Device device = deviceById(num(args, "deviceId"));
                boolean bound = false;
                for (Group g : groups.values()) {
                    bound |= g.members.containsKey(user.id) && g.devices.containsKey(device.id);
                }
                if (!bound || !device.subDomain.equals(str(args, "subDomain"))) {
                    throw new Fail(FORBIDDEN, "device not bound to the user");
                }
                if (!device.online) {
                    throw new Fail(OFFLINE, "device offline");
                }
                try {
                    ACDeviceMsg msg = ACKLVDeviceMsgMarshaller.unmarshal((int) num(args, "messageCode"), body);
                    if (msg.getContent() != null) {
                        ACKLVObject sent = (ACKLVObject) msg.getContent();
                        for (Integer key : sent.getKeys()) {
                            device.state.put(key, sent.get(key));
                        }
                    }
                    attrs.put("code", String.valueOf(msg.getCode()));
                    byte[] reply = ACKLVDeviceMsgMarshaller.marshal(device.state);
                    return reply == null ? new byte[0] : reply;
                } catch (Exception e) {
                    throw new Fail(BAD_REQUEST, "bad device message: " + e);
                }
            default:
                break;
        }
        group = group(args, user);
        boolean owner = group.owner == user.id;
        switch (name) {
            case "modifyGroup":
                group.name = str(args, "name");
                break;
            case "disableGroup":
            case "enableGroup":
            case "deleteGroup":
                if (!owner) {
                    throw new Fail(FORBIDDEN, "not the owner");
                }
                if (name.equals("deleteGroup")) {
                    groups.remove(group.id);
                } else {
                    group.status = name.equals("enableGroup") ? 1 : 2;
                }
                break;
            case "listMembers":
                List<Map<String, Object>> members = new ArrayList<>();
                for (Map.Entry<Long, Object[]> e : group.members.entrySet()) {
                    members.add(item("groupId", group.id, "userId", e.getKey(), "name", e.getValue()[0],
                            "status", e.getValue()[1], "type", e.getValue()[2]));
                }
                out.put("members", members);
                break;
            case "addMember":
                User member = byAccount(str(args, "account"));
                if (member == null) {
                    throw new Fail(NOT_FOUND, "no such account");
                }
                group.members.put(member.id, new Object[]{str(args, "name"), 1L, 0L});
                break;
            case "deleteMember":
            case "disableMember":
            case "enableMember":
            case "modifyMember":
                entry = group.members.get(num(args, "userId"));
                if (entry == null) {
                    throw new Fail(NOT_FOUND, "no such member");
                }
                if (name.equals("deleteMember")) {
                    group.members.remove(num(args, "userId"));
                } else if (name.equals("modifyMember")) {
                    entry[0] = str(args, "name");
                } else {
                    entry[1] = name.equals("enableMember") ? 1L : 2L;
                }
                break;
            case "listDevices":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map.Entry<Long, Object[]> e : group.devices.entrySet()) {
                    Device d = deviceById(e.getKey());
                    list.add(item("aesKey", d.aesKey, "deviceId", d.id, "physicalDeviceId", d.physicalId,
                            "groupId", group.id, "name", e.getValue()[0], "status", e.getValue()[1],
                            "masterDeviceId", e.getValue()[2], "subDomainId", d.subDomainId));
                }
                out.put("devices", list);
                break;
            case "bindDevice":
                Device device = deviceByPhysicalId(h.getFirst("X-Zc-Sub-Domain"), str(args, "physicalDeviceId"));
                for (Group g : groups.values()) {
                    if (g.devices.containsKey(device.id)) {
                        throw new Fail(EXISTS, "device already bound");
                    }
                }
                group.devices.put(device.id, new Object[]{str(args, "name"), 1L, num(args, "masterDeviceId")});
                out.put("deviceId", device.id);
                break;
            case "changeDevice":
                entry = group.devices.remove(num(args, "deviceId"));
                if (entry == null) {
                    throw new Fail(NOT_FOUND, "device not in group");
                }
                group.devices.put(deviceByPhysicalId(h.getFirst("X-Zc-Sub-Domain"), str(args, "physicalDeviceId")).id, entry);
                break;
            case "modifyDevice":
            case "deleteDevice":
            case "disableDevice":
            case "enableDevice":
            case "isDeviceOnline":
                entry = group.devices.get(num(args, "deviceId"));
                if (entry == null) {
                    throw new Fail(NOT_FOUND, "device not in group");
                }
                if (name.equals("modifyDevice")) {
                    entry[0] = str(args, "name");
                } else if (name.equals("deleteDevice")) {
                    group.devices.remove(num(args, "deviceId"));
                } else if (name.equals("isDeviceOnline")) {
                    out.put("online", deviceById(num(args, "deviceId")).online);
                } else {
                    entry[1] = name.equals("enableDevice") ? 1L : 2L;
                }
                break;
            default:
                throw new Fail(NOT_FOUND, "no such method: " + name);
        }
        return null;
    }

    private static Map<String, Object> item(Object... keyValues) {
        Map<String, Object> item = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            item.put((String) keyValues[i], keyValues[i + 1]);
        }
        return item;
    }

    // ---- zc-bind: homes and rooms ----

    private Home home(Map<String, Object> args, User user) throws Fail {
        Home home = homes.get(num(args, "homeId"));
        if (home == null) {
            throw new Fail(NOT_FOUND, "no such home");
        }
        if (!home.users.containsKey(user.id)) {
            throw new Fail(FORBIDDEN, "not in the home");
        }
        return home;
    }

    private Map<String, Object> homeItem(Home home) {
        return item("homeId", home.id, "owner", home.owner, "name", home.name);
    }

    private Map<String, Object> deviceItem(Home home, long deviceId, boolean status) throws Fail {
        Device d = deviceById(deviceId);
        Map<String, Object> item = item("aesKey", d.aesKey, "deviceId", d.id, "owner", home.owner,
                "physicalDeviceId", d.physicalId, "subDomainId", d.subDomainId, "name", home.devices.get(deviceId),
                "gatewayDeviceId", 0L, "rootId", 0L);
        if (status) {
            item.put("status", d.online ? 1L : 0L);
        }
        return item;
    }

    private void bind(String name, Map<String, Object> args, Headers h, Map<String, Object> out) throws Fail {
        User user = auth(h);
        Home home;
        switch (name) {
            case "createHome":
                home = new Home();
                home.id = nextId++;
                home.owner = user.id;
                home.name = str(args, "name");
                home.users.put(user.id, 1L);
                homes.put(home.id, home);
                out.put("home", homeItem(home));
                return;
            case "listHomes":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Home each : homes.values()) {
                    if (each.users.containsKey(user.id)) {
                        list.add(homeItem(each));
                    }
                }
                out.put("homes", list);
                return;
            case "joinHomeWithShareCode":
                Object[] share = shareCodes.get(str(args, "shareCode"));
                if (share == null || System.currentTimeMillis() > (Long) share[1]) {
                    throw new Fail(NOT_FOUND, "no such share code");
                }
                home = homes.get((Long) share[0]);
                home.users.put(user.id, 0L);
                out.put("home", homeItem(home));
                return;
            default:
                break;
        }
        home = home(args, user);
        boolean owner = home.owner == user.id;
        long deviceId;
        switch (name) {
            case "deleteHome":
                if (!owner) {
                    throw new Fail(FORBIDDEN, "not the owner");
                }
                homes.remove(home.id);
                break;
            case "changeHomeName":
                home.name = str(args, "name");
                break;
            case "createRoom":
                long roomId = nextId++;
                home.rooms.put(roomId, new String[]{str(args, "name"), String.valueOf(user.id)});
                out.put("room", item("homeId", home.id, "roomId", roomId, "owner", user.id, "name", str(args, "name")));
                break;
            case "deleteRoom":
            case "changeRoomName":
                String[] room = home.rooms.get(num(args, "roomId"));
                if (room == null) {
                    throw new Fail(NOT_FOUND, "no such room");
                }
                if (name.equals("deleteRoom")) {
                    home.rooms.remove(num(args, "roomId"));
                    home.deviceRoom.values().remove(num(args, "roomId"));
                } else {
                    room[0] = str(args, "name");
                }
                break;
            case "listRooms":
                List<Map<String, Object>> rooms = new ArrayList<>();
                for (Map.Entry<Long, String[]> e : home.rooms.entrySet()) {
                    rooms.add(item("homeId", home.id, "roomId", e.getKey(), "owner", Long.parseLong(e.getValue()[1]),
                            "name", e.getValue()[0]));
                }
                out.put("rooms", rooms);
                break;
            case "addDeviceToHome":
                deviceId = args.containsKey("physicalDeviceId")
                        ? deviceByPhysicalId(h.getFirst("X-Zc-Sub-Domain"), str(args, "physicalDeviceId")).id
                        : deviceById(num(args, "deviceId")).id;
                for (Home each : homes.values()) {
                    if (each != home && each.devices.containsKey(deviceId)) {
                        throw new Fail(EXISTS, "device in another home");
                    }
                }
                home.devices.put(deviceId, (String) args.get("name"));
                out.put("device", deviceItem(home, deviceId, false));
                break;
            case "deleteDeviceFromHome":
            case "moveDeviceToRoom":
            case "removeDeviceFromRoom":
                deviceId = num(args, "deviceId");
                if (!home.devices.containsKey(deviceId)) {
                    throw new Fail(NOT_FOUND, "device not in home");
                }
                if (name.equals("deleteDeviceFromHome")) {
                    home.devices.remove(deviceId);
                    home.deviceRoom.remove(deviceId);
                } else if (!home.rooms.containsKey(num(args, "roomId"))) {
                    throw new Fail(NOT_FOUND, "no such room");
                } else if (name.equals("moveDeviceToRoom")) {
                    home.deviceRoom.put(deviceId, num(args, "roomId"));
                } else {
                    home.deviceRoom.remove(deviceId);
                }
                break;
            case "listHomeDevices":
            case "listRoomDevices":
                List<Map<String, Object>> list = new ArrayList<>();
                Long roomFilter = name.equals("listRoomDevices") ? num(args, "roomId") : null;
                for (Long id : home.devices.keySet()) {
                    if (roomFilter == null || roomFilter.equals(home.deviceRoom.get(id))) {
                        list.add(deviceItem(home, id, Boolean.TRUE.equals(args.get("status"))));
                    }
                }
                out.put("devices", list);
                break;
            case "getHomeShareCode":
                long seconds = args.containsKey("timeout") ? num(args, "timeout") : 3600;
                String code = Integer.toString(100000 + random.nextInt(900000));
                shareCodes.put(code, new Object[]{home.id, System.currentTimeMillis() + seconds * 1000});
                out.put("shareCode", code);
                break;
            case "addUserToHome":
                User other = byAccount(str(args, "account"));
                if (other == null) {
                    throw new Fail(NOT_FOUND, "no such account");
                }
                home.users.put(other.id, 0L);
                break;
            case "removeUserFromHome":
                if (!owner && num(args, "userId") != user.id) {
                    throw new Fail(FORBIDDEN, "not the owner");
                }
                if (home.users.remove(num(args, "userId")) == null) {
                    throw new Fail(NOT_FOUND, "not in the home");
                }
                break;
            case "listHomeUsers":
                List<Map<String, Object>> homeUsers = new ArrayList<>();
                for (Map.Entry<Long, Long> e : home.users.entrySet()) {
                    User u = users.get(e.getKey());
                    homeUsers.add(item("userId", u.id, "homeId", home.id, "userType", e.getValue(),
                            "phone", u.phone, "email", u.email, "nickName", u.nickName));
                }
                out.put("users", homeUsers);
                break;
            default:
                throw new Fail(NOT_FOUND, "no such method: " + name);
        }
    }

    // ---- zc-blobstore and the file host ----

    private void blobstore(String name, Map<String, Object> args, Headers h, Map<String, Object> out) throws Fail {
        User user = auth(h);
        String key = str(args, "bucket") + "/" + str(args, "name");
        if (name.equals("uploadFileInfo")) {
            String token = UUID.randomUUID().toString();
            upTokens.put(token, new Object[]{key, args.get("acl")});
            out.put("uptoken", token);
        } else if (name.equals("getDownloadUrl")) {
            StoredFile file = files.get(key);
            if (file == null) {
                throw new Fail(NOT_FOUND, "no such file");
            }
            if (file.acl != null && !Boolean.TRUE.equals(file.acl.get("isPublicReadAllow"))) {
                Object access = ((Map<?, ?>) file.acl.get("userAccessMap")).get("USER:" + user.id);
                if (access == null || !Boolean.TRUE.equals(((Map<?, ?>) access).get("read"))) {
                    throw new Fail(FORBIDDEN, "no read access");
                }
            }
            long expire = num(args, "expireTime") > 0 ? num(args, "expireTime") : 3600;
            String token = UUID.randomUUID().toString();
            downloads.put(token, new Object[]{key, System.currentTimeMillis() + expire * 1000});
            out.put("downloadUrl", "http://" + routerAddr() + "/files/" + key + "?token=" + token);
        } else {
            throw new Fail(NOT_FOUND, "no such method: " + name);
        }
    }

    private void serveUpload(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replace("UpToken ", "");
        synchronized (this) {
            Object[] upload = upTokens.get(token);
            if (upload == null || !upload[0].equals(query.get("key"))) {
                send(ex, 401, "application/json", "{\"error\":\"bad token\"}".getBytes(), null);
                return;
            }
            upTokens.remove(token);
            StoredFile file = new StoredFile();
            file.data = body;
            file.acl = (Map<String, Object>) upload[1];
            files.put(query.get("key"), file);
        }
        send(ex, 200, "application/json", json.writeValueAsBytes(item("key", query.get("key"),
                "hash", Crc16Util.getCrc16(body, body.length) & 0xFFFF)), null);
    }

    private void serveFile(HttpExchange ex, String key, Map<String, String> query) throws IOException {
        byte[] data;
        synchronized (this) {
            Object[] download = downloads.get(query.get("token"));
            StoredFile file = files.get(key);
            if (download == null || !download[0].equals(key) || System.currentTimeMillis() > (Long) download[1] || file == null) {
                send(ex, 403, "text/plain", "forbidden".getBytes(), null);
                return;
            }
            data = file.data;
        }
        send(ex, 200, "application/octet-stream", data, null);
    }

    // ---- zc-ota ----

    private static int compareVersions(String a, String b) {
        String[] x = a.split("-"), y = b.split("-");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private void ota(String name, Map<String, Object> args, Headers h, Map<String, Object> out) throws Fail {
        auth(h);
        Ota ota = otas.get(h.getFirst("X-Zc-Sub-Domain"));
        switch (name) {
            case "checkUpdate":
                Device device = deviceById(num(args, "deviceId"));
                out.put("oldVersion", device.version);
                out.put("newVersion", ota != null && compareVersions(ota.version, device.version) > 0 ? ota.version : device.version);
                out.put("upgradeLog", ota == null ? "" : ota.log);
                break;
            case "confirmUpdate":
                if (ota == null || !ota.version.equals(str(args, "newVersion"))) {
                    throw new Fail(NOT_FOUND, "no such version");
                }
                deviceById(num(args, "deviceId")).version = ota.version;
                break;
            case "checkOtaVersion":
                String version = str(args, "version");
                out.put("oldVersion", version);
                if (ota == null || compareVersions(ota.version, version) <= 0) {
                    out.put("newVersion", version);
                    break;
                }
                out.put("newVersion", ota.version);
                out.put("upgradeLog", ota.log);
                out.put("otaMode", 1L);
                out.put("bucket", ota.bucket);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map.Entry<String, byte[]> e : ota.files.entrySet()) {
                    list.add(item("name", e.getKey(), "checksum", Crc16Util.getCrc16(e.getValue(), e.getValue().length) & 0xFFFF));
                }
                out.put("files", list);
                break;
            default:
                throw new Fail(NOT_FOUND, "no such method: " + name);
        }
    }
}
