/*
 * Runs one scenario through AC.groupMgr(), where each step waits on its Result because later calls
 * need the ids from earlier replies. The owner creates a home and a room, binds a device
 * registered on the cloud, moves it into the room and lists it. The static LAN discovery list then
 * changes the status the home listing reports. A share code lets a second user join, and after
 * that deletion is refused both for the non-owner and for an invalid home id.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACHome;
import com.bradalin.service.ACHomeUser;
import com.bradalin.service.ACRoom;
import com.bradalin.service.ACUserDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Homes and rooms through AC.groupMgr(), shared with a second user by share code.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends CloudTestBase {

    @Test
    public void homesRoomsDevicesAndSharing() throws Exception {
        cloud.addDevice("weather", 7, "ABCDEF0123456789", "1-0-0");
        long owner = login("13800000002", "pw");
        Result<ACHome> home = new Result<>();
        AC.groupMgr().createHome("Flat", home);
        // The returned home id is used by every later group call in this test.
        long homeId = await(home).value.getHomeId();
        Result<ACRoom> room = new Result<>();
        AC.groupMgr().createRoom(homeId, "Balcony", room);
        Result<ACUserDevice> added = new Result<>();
        AC.groupMgr().addDeviceToHome("weather", "ABCDEF0123456789", homeId, "Station", added);
        long deviceId = await(added).value.getDeviceId();
        Result<Object> moved = new Result<>();
        // The room id comes from the room Result, which is awaited here for the first time.
        AC.groupMgr().moveDeviceToRoom(deviceId, homeId, await(room).value.getRoomId(), moved);
        await(moved);
        Result<List<ACUserDevice>> inRoom = new Result<>();
        // room.value is read without awaiting again because the await above has already filled it.
        AC.groupMgr().listRoomDevices(homeId, room.value.getRoomId(), inRoom);
        assertEquals(deviceId, await(inRoom).value.get(0).getDeviceId());

        // A device also found on the LAN is reported as 3 (online both ways).
        ACConstant.deviceFinds = new ArrayList<>();
        // Device type 7 and the physical id match the values given to cloud.addDevice, so this
        // discovery entry pairs with the bound device.
        ACConstant.deviceFinds.add(new ACDeviceFind(7, "192.0.2.9", "ABCDEF0123456789"));
        Result<List<ACUserDevice>> withStatus = new Result<>();
        AC.groupMgr().listHomeDevicesWithStatus(homeId, withStatus);
        assertEquals(3, await(withStatus).value.get(0).getStatus());
        // Reset to null so that the static list cannot change device status in other tests.
        ACConstant.deviceFinds = null;

        Result<String> code = new Result<>();
        AC.groupMgr().getHomeShareCode(homeId, code);
        // The share code request was sent under the owner's session; the guest logs in only after
        // the logout.
        AC.accountMgr().logout();
        long guest = login("13800000003", "pw");
        Result<ACHome> joined = new Result<>();
        AC.groupMgr().joinHomeWithShareCode(await(code).value, joined);
        assertEquals("Flat", await(joined).value.getName());
        Result<List<ACHomeUser>> users = new Result<>();
        AC.groupMgr().listHomeUsers(homeId, users);
        // Users are listed in the order they joined, owner first, guest second.
        assertEquals(owner, await(users).value.get(0).getUserId());
        assertEquals(guest, users.value.get(1).getUserId());

        Result<Object> notOwner = new Result<>();
        AC.groupMgr().deleteHome(homeId, notOwner);
        // The guest is the current user, so deleting the owner's home fails with code 3006.
        assertEquals(3006, await(notOwner).code());
        Result<Object> bad = new Result<>();
        // No await is needed: the invalid id 0 is rejected before any request, so the Result is
        // already filled when code() runs.
        AC.groupMgr().deleteHome(0, bad);
        assertEquals(ACException.INVALID_PARAMETERS, bad.code());
    }
}
