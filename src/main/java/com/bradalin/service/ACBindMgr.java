/*
 * Group-based binding model: groups hold members and devices, each addressed by a numeric id, and
 * devices receive messages addressed by subDomain and deviceId. Creating a group yields its id
 * through the callback, and the list calls yield ACGroup, ACMember and ACDevice records.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * 绑定管理器: groups, their members and devices, and messages to devices
 */
public interface ACBindMgr {
    void createGroup(String name, PayloadCallback<Long> callback);

    void modifyGroup(long groupId, String name, VoidCallback callback);

    void disableGroup(long groupId, VoidCallback callback);

    void enableGroup(long groupId, VoidCallback callback);

    void deleteGroup(long groupId, VoidCallback callback);

    void listGroups(PayloadCallback<List<ACGroup>> callback);

    void listMembers(long groupId, PayloadCallback<List<ACMember>> callback);

    void addMember(long groupId, String account, String name, VoidCallback callback);

    void deleteMember(long groupId, long userId, VoidCallback callback);

    void disableMember(long groupId, long userId, VoidCallback callback);

    void enableMember(long groupId, long userId, VoidCallback callback);

    void modifyMember(long groupId, long userId, String name, VoidCallback callback);

    void listDevices(long groupId, PayloadCallback<List<ACDevice>> callback);

    /**
     * bindCode and masterDeviceId are passed through as given, and the bound record comes back as
     * an ACDevice.
     */
    void bindDevice(String subDomain, long groupId, String physicalDeviceId, long masterDeviceId, String deviceName, String bindCode, PayloadCallback<ACDevice> callback);

    void changeDevice(String subDomain, long groupId, long deviceId, String physicalDeviceId, String bindCode, VoidCallback callback);

    void modifyDevice(String subDomain, long groupId, long deviceId, String deviceName, VoidCallback callback);

    void deleteDevice(String subDomain, long groupId, long deviceId, VoidCallback callback);

    void disableDevice(String subDomain, long groupId, long deviceId, VoidCallback callback);

    void enableDevice(String subDomain, long groupId, long deviceId, VoidCallback callback);

    void isDeviceOnline(String subDomain, long groupId, long deviceId, PayloadCallback<Boolean> callback);

    /**
     * One marshaller serves all subDomains, unlike stubs, which are registered per subDomain.
     */
    void setDeviceMsgMarshaller(ACDeviceMsgMarshaller deviceMsgMarshaller);

    /**
     * The stub answers in place of the device for its subDomain when test mode is on.
     */
    void addDeviceStub(String subDomain, ACDeviceStub stub);

    /**
     * The reply arrives as an ACDeviceMsg through the callback. subDomain is a name here, while
     * ACDevice keeps a numeric subDomainId.
     */
    void sendToDevice(String subDomain, long deviceId, ACDeviceMsg msg, PayloadCallback<ACDeviceMsg> callback);
}
