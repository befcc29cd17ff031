/*
 * Sends an "storeArray" ACMsg to the WeatherLog service through AC.sendToService. The message is
 * refused before login, and after login the reply counts the stored records. An unknown service
 * name gets 404.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A message to the app's own service "WeatherLog", as the app's upload sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendToServiceTest extends CloudTestBase {

    /**
     * Record i has temperature 20.5 + i, so three records carry 20.5, 21.5 and 22.5.
     */
    private static ACMsg records(int n) {
        ACMsg msg = new ACMsg();
        msg.setName("storeArray");
        for (int i = 0; i < n; i++) {
            ACObject record = new ACObject();
            record.put("temperature", 20.5 + i);
            msg.add("records", record);
        }
        return msg;
    }

    @Test
    public void weatherLogCountsTheRecordsItTook() throws Exception {
        Result<ACMsg> noLogin = new Result<>();
        AC.sendToService("weather", "WeatherLog", 1, records(1), noLogin);
        // Read without await, since NO_LOGIN is set before any request.
        assertEquals(ACException.NO_LOGIN, noLogin.code());

        login("13800000004", "pw");
        Result<ACMsg> sent = new Result<>();
        AC.sendToService("weather", "WeatherLog", 1, records(3), sent);
        // The count is read through Number because whole numbers can come back as Long.
        assertEquals(3, ((Number) await(sent).value.get("count")).intValue());
        // The record at index 1 is the second one sent, which is 20.5 + 1 = 21.5.
        assertEquals(21.5, cloud.weatherLog().get(1).get("temperature"));

        Result<ACMsg> unknown = new Result<>();
        AC.sendToService("weather", "NoSuchService", 1, records(1), unknown);
        // An unknown service name gives 404.
        assertEquals(404, await(unknown).code());
    }
}
