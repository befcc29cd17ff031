/*
 * Tests the push manager end to end. One success callback is registered with onReceive, the
 * manager connects, and then it watches two tables keyed by deviceId 5. Records written to the
 * cloud are delivered only when they match a watched table's key, operation and columns. An
 * unwatch stops delivery for that table only. A bad socket frame must not stop later pushes.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Watching a cloud table over the push gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends CloudTestBase {

    /**
     * Builds one record. deviceId decides whether it matches the watch key, and humidity is always
     * 40 so the test can tell whether unwatched columns are dropped.
     */
    private static Map<String, Object> reading(long deviceId, double temperature) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("deviceId", deviceId);
        record.put("temperature", temperature);
        record.put("humidity", 40L);
        return record;
    }

    @Test
    public void watchReceiveUnwatch() throws Exception {
        login("13800000008", "pw");
        final List<ACPushReceive> received = new ArrayList<>();
        AC.pushMgr().onReceive(new PayloadCallback<ACPushReceive>() {
            @Override
            public void success(ACPushReceive result) {
                received.add(result);
            }

            @Override
            public void error(ACException e) {
            }
        });
        Result<Object> connected = new Result<>();
        AC.pushMgr().connect(connected);
        assertNull(await(connected).error);
        // A truncated frame from the socket is dropped, and the push goes on.
        ((ACPushManager) AC.pushMgr()).client.onMessage("{\"name\":");

        ACObject key = new ACObject();
        key.put("deviceId", 5L);
        Result<Object> watched = new Result<>();
        // Watches only updates to rows of "readings" whose deviceId is 5, and only the temperature
        // column.
        AC.pushMgr().watch(new ACPushTable("readings", new String[]{"temperature"}, key, ACPushTable.OPTYPE_UPDATE), watched);
        assertNull(await(watched).error);
        Result<Object> plain = new Result<>();
        // The two-argument form names no columns or operation type.
        AC.pushMgr().watch(new ACPushTable("alerts", key), plain);
        assertNull(await(plain).error);

        // The device 6 record does not match the key. It is written first, so if it were delivered
        // it would most likely be the first to arrive.
        cloud.writeRecord("readings", ACPushTable.OPTYPE_UPDATE, reading(6, 30));
        cloud.writeRecord("readings", ACPushTable.OPTYPE_UPDATE, reading(5, 21.5));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.size() > 0;
            }
        });
        // Exactly one push means the device 6 update was filtered out.
        assertEquals(1, received.size());
        assertEquals(21.5, received.get(0).getPayload().get("temperature"));
        // Humidity is missing because only temperature was watched.
        assertEquals(null, received.get(0).getPayload().get("humidity"));

        Result<Object> unwatched = new Result<>();
        // Unwatch is given only the table name and key, with no columns or operation type.
        AC.pushMgr().unwatch(new ACPushTable("readings", key), unwatched);
        assertNull(await(unwatched).error);
        cloud.writeRecord("readings", ACPushTable.OPTYPE_UPDATE, reading(5, 22));
        // The alerts watch named no operation type, yet a create on it is delivered.
        cloud.writeRecord("alerts", ACPushTable.OPTYPE_CREATE, reading(5, 40));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.size() > 1;
            }
        });
        // The second push comes from alerts, so the readings update written just before it, after
        // the unwatch, was dropped.
        assertEquals("alerts", received.get(1).getClassName());
    }
}
