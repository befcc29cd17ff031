/*
 * Home-and-room model: a home holds rooms, devices and users, and a device in a home may also be
 * placed in one of its rooms. All calls report through callbacks. Created or joined homes, created
 * rooms and listed devices come back as ACHome, ACRoom and ACUserDevice records.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * 分组管理器: homes, rooms and their devices and users
 */
public interface ACGroupMgr {
    void createHome(String name, PayloadCallback<ACHome> callback);

    void deleteHome(long homeId, VoidCallback callback);

    void createRoom(long homeId, String name, PayloadCallback<ACRoom> callback);

    void deleteRoom(long homeId, long roomId, VoidCallback callback);

    /**
     * Finds the device by subDomain and physicalDeviceId; the overload below takes a deviceId
     * instead.
     */
    void addDeviceToHome(String subDomain, String physicalDeviceId, long homeId, String deviceName, PayloadCallback<ACUserDevice> callback);

    void addDeviceToHome(long deviceId, long homeId, String deviceName, PayloadCallback<ACUserDevice> callback);

    void deleteDeviceFromHome(long deviceId, long homeId, VoidCallback callback);

    void moveDeviceToRoom(long deviceId, long homeId, long roomId, VoidCallback callback);

    void removeDeviceFromRoom(long deviceId, long homeId, long roomId, VoidCallback callback);

    /**
     * The one-argument form leaves the timeout to the implementation.
     */
    void getHomeShareCode(long homeId, PayloadCallback<String> callback);

    void getHomeShareCode(long homeId, int timeout, PayloadCallback<String> callback);

    /**
     * Redeems a code obtained from getHomeShareCode and yields the home that was joined.
     */
    void joinHomeWithShareCode(String shareCode, PayloadCallback<ACHome> callback);

    /**
     * Users are added by account name but removed by userId.
     */
    void addUserToHome(long homeId, String account, VoidCallback callback);

    void removeUserFromHome(long homeId, long userId, VoidCallback callback);

    void listHomes(PayloadCallback<List<ACHome>> callback);

    void listRooms(long homeId, PayloadCallback<List<ACRoom>> callback);

    void listHomeDevices(long homeId, PayloadCallback<List<ACUserDevice>> callback);

    /**
     * The WithStatus variants fill ACUserDevice.status, which the plain listings leave at 0.
     */
    void listHomeDevicesWithStatus(long homeId, PayloadCallback<List<ACUserDevice>> callback);

    void listRoomDevices(long homeId, long roomId, PayloadCallback<List<ACUserDevice>> callback);

    void listRoomDevicesWithStatus(long homeId, long roomId, PayloadCallback<List<ACUserDevice>> callback);

    void listHomeUsers(long homeId, PayloadCallback<List<ACHomeUser>> callback);

    void changeHomeName(long homeId, String name, VoidCallback callback);

    void changeRoomName(long homeId, long roomId, String name, VoidCallback callback);
}
