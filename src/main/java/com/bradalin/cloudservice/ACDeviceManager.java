/*
 * Validates arguments, builds named ACMsg requests and sends them to the device service through
 * ACServiceClient, covering administration of groups, members and devices plus message exchange
 * with devices. Every network-bound method follows one path: check parameters, check login, fill
 * an ACMsg with a name and fields, then run an ACServiceClient on AsyncTask.THREAD_POOL_EXECUTOR.
 * Its listener maps an error response or a transport failure to callback.error and otherwise
 * extracts the result for callback.success. No method returns a value; every outcome, including
 * local validation failures, reaches the caller only through the callback. Two static fields are
 * shared by every instance: the device message marshaller and a subdomain-to-stub map that
 * sendToDevice consults in test mode, while listGroups also mirrors the fetched groups into
 * preferences.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDevice;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceMsgMarshaller;
import com.bradalin.service.ACDeviceStub;
import com.bradalin.service.ACException;
import com.bradalin.service.ACGroup;
import com.bradalin.service.ACKLVDeviceMsgMarshaller;
import com.bradalin.service.ACKLVObject;
import com.bradalin.service.ACMember;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.utils.PreferencesUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ACBindMgr and keeps no per-instance state, because both fields are static; any two
 * instances therefore share the same marshaller and the same stub map.
 */
public class ACDeviceManager implements ACBindMgr {
    /**
     * Marshaller for device messages whose content is not an ACKLVObject, set through
     * setDeviceMsgMarshaller. Because it is static, one setting applies to every instance, and
     * sendToDevice reads it again when a reply arrives rather than capturing it at send time.
     */
    protected static ACDeviceMsgMarshaller deviceMsgMarshaller;
    /**
     * Test-mode stubs keyed by subdomain; a later addDeviceStub for the same subdomain replaces
     * the earlier stub. It is a plain HashMap with no locking around puts or gets.
     */
    private static HashMap<String, ACDeviceStub> deviceStubs = new HashMap<String, ACDeviceStub>();
    @Override
    public void  createGroup(String name, final PayloadCallback<Long> callback){
        // Validation runs before the login check, so an empty name reports INVALID_PARAMETERS even
        // when no user is logged in. A null name throws NullPointerException from length() before
        // any callback runs, so callers must pass a non-null name.
        if(name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // Group and member requests are built with an empty subdomain string, whereas the
            // device calls further down pass the caller's subDomain.
            ACMsg reqMsg = ACMsg.getACMsg("");
            // The request name selects the service operation; the fields put afterwards are that
            // operation's arguments.
            reqMsg.setName("createGroup");
            reqMsg.put("name", name);

            // Runs the request asynchronously on the shared AsyncTask thread pool. createGroup
            // returns at once, and the outcome reaches the callback only through the listener
            // below.
            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    // An error response becomes an ACException carrying the server's error code
                    // and its "error" text. Every request in this class maps errors the same way,
                    // so callers see server codes and local codes through one error path.
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        // On success the new group's id is read from the response's "groupId"
                        // field and handed to the callback as a long.
                        long groupId = respMsg.getLong("groupId");
                        callback.success(groupId);
                    }
                }

                @Override
                public void error(ACException exception) {
                    // Failures reported by the client itself arrive already as ACException and are
                    // forwarded unchanged, without wrapping.
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  modifyGroup(final long groupId, String name, final VoidCallback callback){
        // Only the name is checked here; groupId is sent as given, whereas disableGroup,
        // enableGroup and deleteGroup reject any groupId that is not positive.
        if(name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("modifyGroup");
            reqMsg.put("groupId", groupId);
            reqMsg.put("name", name);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        // Success carries no payload; the only thing inspected in the response is
                        // whether it is an error.
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  disableGroup(final long groupId, final VoidCallback callback){
        // groupId must be positive, so 0 or any negative id fails locally with INVALID_PARAMETERS
        // and no request is sent.
        if(groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()){
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("disableGroup");
            reqMsg.put("groupId", groupId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  enableGroup(final long groupId, final VoidCallback callback){
        // Same checks and the same single groupId field as disableGroup; only the request name
        // differs.
        if(groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("enableGroup");
            reqMsg.put("groupId",groupId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  deleteGroup(final long groupId, final VoidCallback callback){
        // Request shape matches disableGroup and enableGroup; the service distinguishes them by
        // name alone.
        if(groupId  <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("deleteGroup");
            reqMsg.put("groupId", groupId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  listGroups(final PayloadCallback<List<ACGroup>> callback) {
        // Login is judged here from the stored user id instead of accountMgr().isLogin(). A
        // missing key yields the default -1, and any id of 0 or below counts as not logged in.
        long userId = PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, -1);
        if (userId <= 0) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("listGroups");
            // The request carries only its name; no group or user argument is added, so the scope
            // of the returned list is decided by the service.
            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg)
                {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {

                        // Each element of the "groups" list is an ACObject whose groupId, name,
                        // owner and status fields are copied into both an ACGroup and the
                        // preferences cache.
                        List<ACObject> myGroups = respMsg.getList("groups");
                        List<ACGroup> list = new ArrayList<ACGroup>();
                        // The count is stored as "groups_num" before the entries and is the only
                        // bound a reader can rely on. Keys written by an earlier, longer list are
                        // not removed: after shrinking from five groups to three, group3_* and
                        // group4_* keep their old values.
                        int groupsNum = myGroups.size();
                        // Cache the groups in the preferences as well
                        PreferencesUtils.putInt(AC.context, "groups_num", groupsNum);
                        for(int i = 0; i < groupsNum; i++) {
                            ACObject group = myGroups.get(i);
                            long currentGroupId = group.getLong("groupId");
                            String currentGroupName = group.getString("name");
                            long owner = group.getLong("owner");
                            long status = group.getLong("status");
                            // Keys are built from the list position. For example the third group,
                            // where i is 2, is stored under group2_id, group2_name, group2_owner
                            // and group2_status, in the order the response lists them.
                            PreferencesUtils.putLong(AC.context, "group" + i + "_id", currentGroupId);
                            PreferencesUtils.putString(AC.context, "group" + i + "_name", currentGroupName);
                            PreferencesUtils.putLong(AC.context, "group" + i + "_owner", owner);
                            PreferencesUtils.putLong(AC.context, "group" + i + "_status", status);
                            list.add(new ACGroup(currentGroupId, currentGroupName, owner, status));
                        }
                        // The returned list matches the cached entries in size and order; an empty
                        // "groups" list stores groups_num 0 and delivers an empty list.
                        callback.success(list);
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
    public void listMembers(final long groupId, final PayloadCallback<List<ACMember>>
            callback){
        // groupId must be positive and the user logged in; either failure is reported locally
        // without a request.
        if(groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN,"no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("listMembers");
            reqMsg.put("groupId", groupId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(),
                            respMsg.getString("error")));
                    } else {
                        // Each entry of the "members" list supplies groupId, userId, name, status
                        // and type for one ACMember, in response order.
                        List<ACObject> myMembers = respMsg.getList("members");
                        List<ACMember> list = new ArrayList<ACMember>();
                        int membersNum = myMembers.size();
                        for(int i = 0; i < membersNum; i++) {
                            ACObject member = myMembers.get(i);
                            // This local groupId shadows the method's parameter inside the
                            // listener, so each member keeps the group id the service reported for
                            // it rather than the requested one.
                            long groupId = member.getLong("groupId");
                            long userId = member.getLong("userId");
                            String userName = member.getString("name");
                            long status = member.getLong("status");
                            long type = member.getLong("type");
                            list.add(new ACMember(groupId, userId, userName, status, type));
                        }
                        callback.success(list);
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
    public void  addMember(long groupId, String account, String name, final VoidCallback
            callback){
        // Only groupId and name are validated; account is sent exactly as given, and a null name
        // throws NullPointerException before any callback.
        if(groupId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("addMember");
            reqMsg.put("groupId", groupId);
            reqMsg.put("account", account);
            reqMsg.put("name", name);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  deleteMember(long groupId, long userId, final VoidCallback callback){
        // Both ids must be positive. For example groupId 7 with userId 0 fails locally with
        // INVALID_PARAMETERS.
        if(groupId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("deleteMember");
            reqMsg.put("groupId", groupId);
            reqMsg.put("userId", userId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(),
                    reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()){
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  disableMember(long groupId, long userId, final VoidCallback callback){
        // Same validation and fields as deleteMember; the request name is the only difference.
        if(groupId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("disableMember");
            reqMsg.put("groupId", groupId);
            reqMsg.put("userId", userId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(),
                    reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  enableMember(long groupId, long userId, final VoidCallback callback){
        // Mirrors disableMember, sending groupId and userId under the name "enableMember".
        if(groupId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("enableMember");
            reqMsg.put("groupId",groupId);
            reqMsg.put("userId",userId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(),
                    reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  modifyMember(long groupId, long userId, String name, final VoidCallback
            callback){
        // Any single failing condition rejects the call: a non-positive group or user id, or an
        // empty name. A null name throws NullPointerException instead of reaching the callback.
        if(groupId <= 0 || userId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("modifyMember");
            reqMsg.put("groupId",groupId);
            reqMsg.put("userId",userId);
            reqMsg.put("name",name);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(),
                    reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  listDevices(long groupId, final PayloadCallback<List<ACDevice>> callback) {
        // Only the group id is checked; a positive id from listGroups is expected.
        if(groupId <= 0 ) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()){
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg("");
            reqMsg.setName("listDevices");
            reqMsg.put("groupId", groupId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        // Each entry of the "devices" list is read field by field into an
                        // ACDevice; an empty list delivers an empty result.
                        List<ACObject> myDevices = respMsg.getList("devices");
                        int deviceNum = myDevices.size();
                        List<ACDevice> list = new ArrayList<ACDevice>();
                        for(int i = 0; i < deviceNum; i++) {
                            ACObject device = myDevices.get(i);
                            String aesKey = device.getString("aesKey");
                            long deviceId = device.getLong("deviceId");
                            String physicalDeviceId = device.getString("physicalDeviceId");
                            long groupId = device.getLong("groupId");
                            String deviceName = device.getString("name");
                            long status = device.getLong("status");
                            long masterDeviceId = device.getLong("masterDeviceId");
                            long subDomainId = device.getLong("subDomainId");
                            // The constructor takes its arguments in a different order from the
                            // reads above: aesKey, subDomainId, groupId, deviceId,
                            // physicalDeviceId, name, status, masterDeviceId. Keep that order when
                            // adding fields.
                            list.add(new ACDevice(aesKey, subDomainId,  groupId, deviceId,
                                    physicalDeviceId, deviceName, status, masterDeviceId));
                        }
                        callback.success(list);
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
    public void  bindDevice(final String subDomain, final long groupId,
                            final String physicalDeviceId,
                            long masterDeviceId, final String
            deviceName, String bindCode, final PayloadCallback<ACDevice> callback){
        // subDomain, physicalDeviceId and deviceName must be non-empty and groupId positive.
        // masterDeviceId and bindCode are sent as given without any check.
        if(subDomain.length() <= 0 || groupId <= 0 || physicalDeviceId.length() <= 0 || deviceName.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()){
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // Device requests are built with the caller's subDomain, unlike the group and member
            // requests, which use an empty string.
            ACMsg reqMsg = ACMsg.getACMsg(subDomain);
            reqMsg.setName("bindDevice");
            reqMsg.put("physicalDeviceId", physicalDeviceId);
            reqMsg.put("masterDeviceId", masterDeviceId);
            reqMsg.put("bindCode", bindCode);
            reqMsg.put("groupId", groupId);
            reqMsg.put("name", deviceName);
            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        // Only deviceId comes from the response. The ACDevice returned is
                        // assembled locally with an empty aesKey, subDomainId 0, status 1 and
                        // masterDeviceId 0, so the masterDeviceId argument does not appear in it.
                        long deviceId = respMsg.getLong("deviceId");
                        ACDevice device = new ACDevice("", 0, groupId, deviceId,
                                physicalDeviceId, deviceName, 1, 0);
                        callback.success(device);
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  changeDevice(final String subDomain, final long groupId, final long deviceId,
                              final String physicalDeviceId,
                              final String bindCode, final VoidCallback callback){
        // bindCode is not validated and may be sent empty; the other four arguments must be
        // non-empty or positive.
        if(subDomain.length() <= 0 || groupId <= 0 || deviceId <= 0  || physicalDeviceId.length() <= 0 ) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg(subDomain);
            reqMsg.setName("changeDevice");
            reqMsg.put("groupId", groupId);
            reqMsg.put("deviceId",deviceId);
            reqMsg.put("bindCode", bindCode);
            reqMsg.put("physicalDeviceId",physicalDeviceId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  modifyDevice(final String subDomain, final long groupId, final long
            deviceId, final String deviceName, final VoidCallback callback){
        // All four inputs are required: non-empty subDomain and deviceName, positive groupId and
        // deviceId.
        if(subDomain.length() <= 0 || groupId <= 0 || deviceId <= 0 || deviceName.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg(subDomain);
            reqMsg.setName("modifyDevice");
            reqMsg.put("groupId", groupId);
            reqMsg.put("deviceId", deviceId);
            reqMsg.put("name", deviceName);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()){
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  deleteDevice(final String subDomain, final long groupId,
                              final long deviceId, final VoidCallback callback){
        // deleteDevice, disableDevice and enableDevice share this check and send only groupId and
        // deviceId.
        if(subDomain.length() <= 0 || groupId <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg(subDomain);
            reqMsg.setName("deleteDevice");
            reqMsg.put("groupId", groupId);
            reqMsg.put("deviceId",deviceId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  disableDevice(final String subDomain, final long groupId,
                               final long deviceId, final VoidCallback callback){
        // Identical in shape to deleteDevice; only the request name changes.
        if(subDomain.length() <= 0 || groupId <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg(subDomain);
            reqMsg.setName("disableDevice");
            reqMsg.put("groupId", groupId);
            reqMsg.put("deviceId",deviceId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  enableDevice(final String subDomain, final long groupId,
                              final long deviceId, final VoidCallback callback){
        // The same three conditions as disableDevice in a different order; since any failing one
        // rejects the call, the outcome is the same.
        if(subDomain.length() <= 0 || deviceId <= 0 || groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg(subDomain);
            reqMsg.setName("enableDevice");
            reqMsg.put("deviceId", deviceId);
            reqMsg.put("groupId", groupId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void  isDeviceOnline(final String subDomain,final long groupId , long
            deviceId, final PayloadCallback<Boolean> callback){
        // Same validation as the enable and disable calls; the answer is a single boolean.
        if(subDomain.length() <= 0 || deviceId <= 0 || groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
        } else if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg reqMsg = ACMsg.getACMsg(subDomain);
            reqMsg.setName("isDeviceOnline");
            reqMsg.put("deviceId", deviceId);
            reqMsg.put("groupId", groupId);

            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(), reqMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg) {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        // The online state is read from the response's "online" field and
                        // delivered as a Boolean.
                        boolean online = respMsg.getBoolean("online");
                        callback.success(online);
                    }
                }

                @Override
                public void error(ACException exception) {
                    callback.error(exception);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void setDeviceMsgMarshaller(ACDeviceMsgMarshaller deviceMsgMarshaller){
        // Writes the static field, so it affects every instance. Passing null clears it, after
        // which sendToDevice fails with MARSHALLER_EMPTY for any content that is not an
        // ACKLVObject, unless a test-mode stub answers first.
        ACDeviceManager.deviceMsgMarshaller = deviceMsgMarshaller;
    }

    @Override
    public void addDeviceStub(String subDomain, ACDeviceStub stub) {
        // A null stub is ignored, so this cannot remove a stub already registered for that
        // subdomain.
        if(stub != null) {
            deviceStubs.put(subDomain, stub);
        }
    }

    @Override
    public void sendToDevice(final String subDomain, final long deviceId, ACDeviceMsg msg, final
    PayloadCallback<ACDeviceMsg> callback){
        // Rejecting a null msg here keeps the later msg.getContent() calls from failing. This
        // method uses early returns instead of the else chain of the others, with the same order:
        // parameters first, then login.
        if (subDomain.length() <= 0 || deviceId <= 0 || msg == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
            return;
        }

        if(!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // In test mode a registered stub answers the message locally
            if(ACConfiguration.getMode() == AC.TEST_MODE && deviceStubs != null) {
                // The lookup uses the subdomain only; deviceId is ignored, so one stub answers for
                // every device in that subdomain. The stub check runs only after the login check
                // has passed.
                ACDeviceStub stub = deviceStubs.get(subDomain);
                if(stub != null) {
                    // The stub fills a fresh, empty response in place. Whatever it leaves there
                    // goes straight to success, with no marshalling and no network request.
                    ACDeviceMsg respMsg = new ACDeviceMsg();
                    stub.handleControlMsg(subDomain, msg, respMsg);
                    callback.success(respMsg);
                    return;
                }
            }

            // ACKLVObject content needs no registered marshaller; any other content fails here
            // with MARSHALLER_EMPTY when none is set, once no stub has answered.
            if(deviceMsgMarshaller == null && !(msg.getContent() instanceof ACKLVObject)){
                callback.error(new ACException(ACException.MARSHALLER_EMPTY, "marshaller should not be null in production mode"));
                return;
            }

            // Besides building the message with the subdomain, the request also repeats it as an
            // explicit "subDomain" field next to deviceId.
            ACMsg acMsg = ACMsg.getACMsg(subDomain);
            acMsg.setName("sendToDevice");
            acMsg.put("subDomain", subDomain);
            acMsg.put("deviceId", deviceId);
            // The message code goes as a plain field, while the content travels separately as the
            // binary stream payload set below.
            acMsg.put("messageCode", msg.getCode());

            // Records which codec encoded the request so the reply is decoded the same way: 0
            // means KLV, 1 means the registered deviceMsgMarshaller.
            int type = 0;
            try {
                byte[] payload;
                // For example, ACKLVObject content is encoded by ACKLVDeviceMsgMarshaller and type
                // stays 0. Any other content is encoded by marshalling the whole msg with
                // deviceMsgMarshaller, and type becomes 1.
                if(msg.getContent() instanceof ACKLVObject){
                    payload = ACKLVDeviceMsgMarshaller.marshal((ACKLVObject)msg.getContent());
                } else {
                    if(deviceMsgMarshaller == null){
                        throw new IllegalArgumentException("marshaller should not be null in production mode when use binary or json.");
                    }
                    payload = deviceMsgMarshaller.marshal(msg);
                    type = 1;
                }

                // A null payload is sent as a null stream of length 0 rather than being treated as
                // a failure.
                if(payload != null) {
                    acMsg.setStreamPayload(new ByteArrayInputStream(payload), payload.length);
                } else {
                    acMsg.setStreamPayload(null, 0);
                }
            } catch (Exception e) {
                // Any exception thrown while encoding becomes MARSHAL_ERROR with its message, and
                // no request is sent.
                callback.error(new ACException(ACException.MARSHAL_ERROR, e.getMessage()));
                return;
            }

            // Copied into a final local so the anonymous listener can read the codec choice after
            // this method has returned.
            final int finalType = type;
            new ACServiceClient(ACConfiguration.DEVICE_SERVICE_NAME, ACConfiguration.DEVICE_SERVICE_VERSION, ACConfiguration.getRouterAddr(),
                    acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg respMsg)
                {
                    if (respMsg.isErr()) {
                        callback.error(new ACException(respMsg.getErrCode().intValue(), respMsg.getString("error")));
                    } else {
                        try {
                            // The reply code arrives as a string and is parsed, so "12" becomes
                            // 12. A missing or non-numeric value makes parseInt throw, and the
                            // catch below reports that as UNMARSHAL_ERROR.
                            int code = Integer.parseInt(respMsg.getString("code"));
                            if(finalType == 0) {
                                callback.success(ACKLVDeviceMsgMarshaller.unmarshal(code, respMsg.getPayload()));
                            }else{
                                // Reads the static marshaller at reply time. If it was replaced or
                                // cleared after the request was sent, the current value is used,
                                // and a null here throws, which the catch also reports as
                                // UNMARSHAL_ERROR.
                                callback.success(deviceMsgMarshaller.unmarshal(code, respMsg.getPayload()));
                            }
                        } catch (Exception e) {
                            // Parsing and decoding failures both end up here. A reply is never
                            // delivered half-decoded; the caller gets exactly one of success or
                            // error.
                            callback.error(new ACException(ACException.UNMARSHAL_ERROR, e.getMessage()));
                        }

                    }
                }

                @Override
                public void error(ACException e)
                {
                    // Client-side failures of the send are forwarded as they are, like the
                    // listener error handlers above.
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
