/*
 * Manages homes, rooms, device placement and home membership for the logged-in account by sending
 * named requests to a remote bind service. Each public method checks its arguments, then checks
 * login through AC.accountMgr(), then builds an ACMsg from a request name and fields. It hands
 * that message to an ACServiceClient, which gets the service name, version and router address from
 * ACConfiguration and runs on AsyncTask.THREAD_POOL_EXECUTOR. The listener turns an error reply
 * into an ACException, passes transport errors through, and otherwise converts reply objects into
 * ACHome, ACRoom, ACUserDevice or ACHomeUser values for the caller's callback. The only shared
 * state is the static ACConstant.deviceFinds list, which only the two status-listing methods read.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACHome;
import com.bradalin.service.ACHomeUser;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACRoom;
import com.bradalin.service.ACUserDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The class has no fields, so one instance can serve any number of overlapping calls, and each
 * method stands alone. In every method the argument checks run before the login check. A call with
 * bad arguments therefore reports INVALID_PARAMETERS even when nobody is logged in. Both early
 * failures call the callback synchronously, before the method returns, while a request that is
 * sent completes later through the listener.
 */
@SuppressWarnings("unchecked")
public class ACGroupManager implements ACGroupMgr {
    @Override
    public void createHome(String name, final PayloadCallback<ACHome> callback) {
        if (name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // The request is only the name set here plus the fields put after it. createRoom,
        // deleteHome and the other methods differ from this one only in that name, those fields,
        // the checks above and how the reply is read.
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("createHome");
        msg.put("name", name);
        // executeOnExecutor with the thread pool executor lets several of these requests run at
        // once instead of queueing behind each other on AsyncTask's serial default. The method
        // returns as soon as the task is queued.
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                // A reply flagged as an error is reported with the reply's own code and its
                // "error" string. The success branch is skipped, so the callback gets exactly one
                // call per request.
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // The local name shadows the method parameter, so the home passed to success
                    // carries the name the service stored.
                    ACObject acObject = msg.getACObject("home");
                    long homeId = acObject.getLong("homeId");
                    long owner = acObject.getLong("owner");
                    String name = acObject.getString("name");
                    callback.success(new ACHome(homeId, owner, name));
                }
            }

            @Override
            public void error(ACException e) {
                // Errors raised while sending or receiving are forwarded as they are, without
                // being wrapped or re-coded.
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void deleteHome(long homeId, final VoidCallback callback) {
        // Any homeId of 0 or below, for example 0 or -1, fails here without contacting the
        // service. The same positive-id rule applies to every id argument in this class.
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("deleteHome");
        msg.put("homeId", homeId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // Success carries no payload; the reply body is not read beyond its error
                    // flag.
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void createRoom(long homeId, String name, final PayloadCallback<ACRoom> callback) {
        // Both a positive homeId and a non-empty name are required. The returned ACRoom takes
        // homeId, roomId and owner from the reply's "room" object.
        if (homeId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("createRoom");
        msg.put("homeId", homeId);
        msg.put("name", name);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // homeId and name here are read from the reply and shadow the arguments, so
                    // the room handed back reflects what the service stored.
                    ACObject aoRoom = msg.getACObject("room");
                    long homeId = aoRoom.getLong("homeId");
                    long roomId = aoRoom.getLong("roomId");
                    long owner = aoRoom.getLong("owner");
                    String name = aoRoom.getString("name");
                    callback.success(new ACRoom(homeId, roomId, owner, name));
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void deleteRoom(long homeId, long roomId, final VoidCallback callback) {
        // Both ids must be positive. For example, homeId 5 with roomId 0 fails with
        // INVALID_PARAMETERS and sends nothing.
        if (homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("deleteRoom");
        msg.put("homeId", homeId);
        msg.put("roomId", roomId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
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

    @Override
    public void addDeviceToHome(String subDomain, String physicalDeviceId, long homeId, String deviceName, final PayloadCallback<ACUserDevice> callback) {
        // Binds a device named by subDomain and physicalDeviceId. Both strings must be non-empty
        // and homeId positive. deviceName is not checked and is put into the message as given.
        if (subDomain.length() <= 0 || physicalDeviceId.length() <= 0 || homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // Unlike the other requests, this message is created from subDomain, while the other
        // overload passes the empty argument and identifies the device by deviceId instead.
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("addDeviceToHome");
        msg.put("physicalDeviceId", physicalDeviceId);
        msg.put("homeId", homeId);
        msg.put("name", deviceName);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // Eight fields are read from the reply's "device" object. The ACUserDevice
                    // constructor takes them in a different order from the reads: deviceId, owner,
                    // name, subdomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId. Any
                    // change to that order must be made in every device-parsing block in this
                    // class.
                    ACObject device = msg.getACObject("device");
                    String aesKey = device.getString("aesKey");
                    long deviceId = device.getLong("deviceId");
                    long owner = device.getLong("owner");
                    String physicalDeviceId = device.getString("physicalDeviceId");
                    long subdomainId = device.getLong("subDomainId");
                    String name = device.getString("name");
                    long gatewayDeviceId = device.getLong("gatewayDeviceId");
                    long rootId = device.getLong("rootId");
                    ACUserDevice acUserDevice = new ACUserDevice(deviceId, owner, name, subdomainId, aesKey, physicalDeviceId,gatewayDeviceId,rootId);
                    callback.success(acUserDevice);
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void addDeviceToHome(long deviceId, long homeId, String deviceName, final PayloadCallback<ACUserDevice> callback) {
        // Same request name as the other overload, but the device is identified by a positive
        // deviceId. deviceName is sent unchecked, and the reply is parsed identically.
        if (deviceId <= 0 || homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("addDeviceToHome");
        msg.put("deviceId", deviceId);
        msg.put("homeId", homeId);
        msg.put("name", deviceName);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    ACObject device = msg.getACObject("device");
                    String aesKey = device.getString("aesKey");
                    long deviceId = device.getLong("deviceId");
                    long owner = device.getLong("owner");
                    String physicalDeviceId = device.getString("physicalDeviceId");
                    long subdomainId = device.getLong("subDomainId");
                    String name = device.getString("name");
                    long gatewayDeviceId = device.getLong("gatewayDeviceId");
                    long rootId = device.getLong("rootId");
                    ACUserDevice acUserDevice = new ACUserDevice(deviceId, owner, name, subdomainId, aesKey, physicalDeviceId,gatewayDeviceId,rootId);
                    callback.success(acUserDevice);
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void deleteDeviceFromHome(long deviceId, long homeId, final VoidCallback callback) {
        // Both ids must be positive; success reports no data.
        if (deviceId <= 0 || homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("deleteDeviceFromHome");
        msg.put("deviceId", deviceId);
        msg.put("homeId", homeId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void moveDeviceToRoom(long deviceId, long homeId, long roomId, final VoidCallback callback) {
        // All three ids must be positive before the move request is sent. For example, roomId 0 is
        // rejected locally.
        if (deviceId <= 0 || homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("moveDeviceToRoom");
        msg.put("deviceId", deviceId);
        msg.put("homeId", homeId);
        msg.put("roomId", roomId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void removeDeviceFromRoom(long deviceId, long homeId, long roomId, final VoidCallback callback) {
        // Same checks and fields as moveDeviceToRoom; only the request name differs.
        if (deviceId <= 0 || homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("removeDeviceFromRoom");
        msg.put("deviceId", deviceId);
        msg.put("homeId", homeId);
        msg.put("roomId", roomId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void getHomeShareCode(long homeId, final PayloadCallback<String> callback) {
        // The callback receives the reply's "shareCode" string unchanged.
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("getHomeShareCode");
        msg.put("homeId", homeId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success(msg.getString("shareCode"));
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void getHomeShareCode(long homeId, int timeout, final PayloadCallback<String> callback) {
        // timeout is put into the message without any range check, so 0 or negative values reach
        // the service as given. The reply is read the same way as in the overload without timeout.
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("getHomeShareCode");
        msg.put("homeId", homeId);
        msg.put("timeout", timeout);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success(msg.getString("shareCode"));
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void joinHomeWithShareCode(String shareCode, final PayloadCallback<ACHome> callback) {
        // An empty share code is rejected before the login check. On success the callback gets the
        // joined home, built from the reply's "home" object.
        if (shareCode.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("joinHomeWithShareCode");
        msg.put("shareCode", shareCode);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    ACObject aoHome = msg.getACObject("home");
                    long homeId = aoHome.getLong("homeId");
                    long owner = aoHome.getLong("owner");
                    String name = aoHome.getString("name");
                    callback.success(new ACHome(homeId, owner, name));
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void addUserToHome(long homeId, String account, final VoidCallback callback) {
        // The user to add is named by an account string, which must be non-empty, while removal in
        // removeUserFromHome uses a numeric userId.
        if (homeId <= 0 || account.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("addUserToHome");
        msg.put("homeId", homeId);
        msg.put("account", account);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void removeUserFromHome(long homeId, long userId, final VoidCallback callback) {
        // Both homeId and userId must be positive.
        if (homeId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("removeUserFromHome");
        msg.put("homeId", homeId);
        msg.put("userId", userId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void listHomes(final PayloadCallback<List<ACHome>> callback) {
        // Takes no arguments, so login is the only local check.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listHomes");
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // Each object in "homes" becomes one ACHome, in reply order. An empty list
                    // yields an empty ArrayList passed to success, not an error.
                    List<ACObject> homes = msg.getList("homes");
                    List<ACHome> acHomes = new ArrayList<ACHome>();
                    for (ACObject home : homes) {
                        long homeId = home.getLong("homeId");
                        long owner = home.getLong("owner");
                        String name = home.getString("name");
                        acHomes.add(new ACHome(homeId, owner, name));
                    }
                    callback.success(acHomes);
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void listRooms(long homeId, final PayloadCallback<List<ACRoom>> callback) {
        // Rooms are listed for one home. Each room's homeId is still taken from the reply rather
        // than copied from the argument.
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listRooms");
        msg.put("homeId", homeId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    List<ACObject> rooms = msg.getList("rooms");
                    List<ACRoom> acRooms = new ArrayList<ACRoom>();
                    for (ACObject room : rooms) {
                        long homeId = room.getLong("homeId");
                        long roomId = room.getLong("roomId");
                        long owner = room.getLong("owner");
                        String name = room.getString("name");
                        acRooms.add(new ACRoom(homeId, roomId, owner, name));
                    }
                    callback.success(acRooms);
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void listHomeDevices(long homeId, final PayloadCallback<List<ACUserDevice>> callback) {
        // The device fields are read as in addDeviceToHome. No status is requested or set here;
        // see listHomeDevicesWithStatus.
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listHomeDevices");
        msg.put("homeId", homeId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    List<ACObject> devices = msg.getList("devices");
                    List<ACUserDevice> acDevices = new ArrayList<ACUserDevice>();
                    for (ACObject device : devices) {
                        String aesKey = device.getString("aesKey");
                        long deviceId = device.getLong("deviceId");
                        long owner = device.getLong("owner");
                        String physicalDeviceId = device.getString("physicalDeviceId");
                        long subDomainId = device.getLong("subDomainId");
                        String name = device.getString("name");
                        long gatewayDeviceId = device.getLong("gatewayDeviceId");
                        long rootId = device.getLong("rootId");
                        ACUserDevice acUserDevice = new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId,gatewayDeviceId,rootId);
                        acDevices.add(acUserDevice);
                    }
                    callback.success(acDevices);
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void listHomeDevicesWithStatus(long homeId, final PayloadCallback<List<ACUserDevice>> callback) {
        // Sends the same "listHomeDevices" request name with an extra status=true field. Each
        // reply device's "status" is read and may be adjusted from ACConstant.deviceFinds before
        // it is stored.
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listHomeDevices");
        msg.put("homeId", homeId);
        msg.put("status", true);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    List<ACObject> devices = msg.getList("devices");
                    List<ACUserDevice> acDevices = new ArrayList<ACUserDevice>();
                    for (ACObject device : devices) {
                        String aesKey = device.getString("aesKey");
                        long deviceId = device.getLong("deviceId");
                        long owner = device.getLong("owner");
                        String physicalDeviceId = device.getString("physicalDeviceId");
                        long subDomainId = device.getLong("subDomainId");
                        String name = device.getString("name");
                        long gatewayDeviceId = device.getLong("gatewayDeviceId");
                        long rootId = device.getLong("rootId");
                        // Read as a long and narrowed to int by the cast at setStatus.
                        long status = device.getLong("status");

                        // devices listed in deviceFinds: status 0 becomes 2, any other becomes 3
                        if(ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0){
                            // The loop has no break, so every matching entry applies in turn. For
                            // example, with deviceFinds holding one entry for device A, A's status
                            // 0 becomes 2 and status 1 becomes 3, while device B keeps its reply
                            // value. If A appears twice, the first match turns 0 into 2 and the
                            // second sees 2 and sets 3.
                            for(ACDeviceFind deviceFind : ACConstant.deviceFinds){
                                if(deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)){
                                    if(status == 0L){
                                        status = 2L;
                                    }else{
                                        status = 3L;
                                    }
                                }
                            }
                        }
                        ACUserDevice acUserDevice = new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId,gatewayDeviceId,rootId);
                        // Status is set after construction because the constructor takes no status
                        // argument.
                        acUserDevice.setStatus((int)status);
                        acDevices.add(acUserDevice);
                    }
                    callback.success(acDevices);
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void listRoomDevices(long homeId, long roomId, final PayloadCallback<List<ACUserDevice>> callback) {
        // Both ids must be positive. Devices are parsed without status, as in listHomeDevices.
        if (homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listRoomDevices");
        msg.put("homeId", homeId);
        msg.put("roomId", roomId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    List<ACObject> devices = msg.getList("devices");
                    List<ACUserDevice> acDevices = new ArrayList<ACUserDevice>();
                    for (ACObject device : devices) {
                        String aesKey = device.getString("aesKey");
                        long deviceId = device.getLong("deviceId");
                        long owner = device.getLong("owner");
                        String physicalDeviceId = device.getString("physicalDeviceId");
                        long subDomainId = device.getLong("subDomainId");
                        String name = device.getString("name");
                        long gatewayDeviceId = device.getLong("gatewayDeviceId");
                        long rootId = device.getLong("rootId");
                        ACUserDevice acUserDevice = new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId,gatewayDeviceId,rootId);
                        acDevices.add(acUserDevice);
                    }
                    callback.success(acDevices);
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void listRoomDevicesWithStatus(long homeId, long roomId, final PayloadCallback<List<ACUserDevice>> callback) {
        // Status variant of listRoomDevices. The field order in the message differs from
        // listHomeDevicesWithStatus but carries the same status=true flag.
        if (homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listRoomDevices");
        msg.put("status", true);
        msg.put("homeId", homeId);
        msg.put("roomId", roomId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    List<ACObject> devices = msg.getList("devices");
                    List<ACUserDevice> acDevices = new ArrayList<ACUserDevice>();
                    for (ACObject device : devices) {
                        String aesKey = device.getString("aesKey");
                        long deviceId = device.getLong("deviceId");
                        long owner = device.getLong("owner");
                        String physicalDeviceId = device.getString("physicalDeviceId");
                        long subDomainId = device.getLong("subDomainId");
                        String name = device.getString("name");
                        long gatewayDeviceId = device.getLong("gatewayDeviceId");
                        long rootId = device.getLong("rootId");
                        long status = device.getLong("status");

                        // devices listed in deviceFinds: status 0 becomes 2, any other becomes 3
                        if(ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0){
                            // This is the same adjustment as in listHomeDevicesWithStatus. Both
                            // copies must change together or home and room listings will disagree
                            // about a device's status.
                            for(ACDeviceFind deviceFind : ACConstant.deviceFinds){
                                if(deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)){
                                    if(status == 0L){
                                        status = 2L;
                                    }else{
                                        status = 3L;
                                    }
                                }
                            }
                        }

                        ACUserDevice acUserDevice = new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId,gatewayDeviceId,rootId);
                        acUserDevice.setStatus((int)status);
                        acDevices.add(acUserDevice);
                    }
                    callback.success(acDevices);
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void listHomeUsers(long homeId, final PayloadCallback<List<ACHomeUser>> callback) {
        // Each object in "users" becomes an ACHomeUser. userType is kept as the long read from the
        // reply, and phone, email and nickName as strings.
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listHomeUsers");
        msg.put("homeId", homeId);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    List<ACObject> users = msg.getList("users");
                    List<ACHomeUser> acHomeUsers = new ArrayList<ACHomeUser>();
                    for (ACObject user : users) {
                        long userId = user.getLong("userId");
                        long homeId = user.getLong("homeId");
                        long userType = user.getLong("userType");
                        String phone = user.getString("phone");
                        String email = user.getString("email");
                        String nickName = user.getString("nickName");
                        acHomeUsers.add(new ACHomeUser(userId, homeId, userType, phone, email, nickName));
                    }
                    callback.success(acHomeUsers);
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void changeHomeName(long homeId, String name, final VoidCallback callback) {
        // homeId must be positive and the new name non-empty. Success reports no data, so callers
        // that hold an ACHome must update it themselves.
        if (homeId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("changeHomeName");
        msg.put("homeId", homeId);
        msg.put("name", name);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void changeRoomName(long homeId, long roomId, String name, final VoidCallback callback) {
        // All three arguments are checked, so an empty name or a non-positive id fails before the
        // login check.
        if (homeId <= 0 || roomId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("changeRoomName");
        msg.put("homeId", homeId);
        msg.put("roomId", roomId);
        msg.put("name", name);
        new ACServiceClient(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(final ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
