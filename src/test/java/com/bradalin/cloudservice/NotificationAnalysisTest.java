/*
 * Covers two managers. The notification manager must be init()ed before an alias is added and
 * removed, and removing the alias a second time fails. The analysis manager writes an app event
 * with no login needed and a control event that needs one. The events' fields are then read back
 * from the cloud's event tables by table name.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradalin.service.ACException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Push notification alias, and analysis events to the query engine.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAnalysisTest extends CloudTestBase {

    @Test
    public void aliasAddedAndRemoved() throws Exception {
        AC.notificationMgr().init();
        Result<Object> added = new Result<>();
        AC.notificationMgr().addAlias(1001L, added);
        assertNull(await(added).error);
        Result<Object> removed = new Result<>();
        AC.notificationMgr().removeAlias(1001L, removed);
        assertNull(await(removed).error);
        Result<Object> again = new Result<>();
        AC.notificationMgr().removeAlias(1001L, again);
        // Removing the same alias a second time fails with INTERNAL_ERROR, so removal is not
        // idempotent.
        assertEquals(ACException.INTERNAL_ERROR, await(again).code());
    }

    @Test
    public void eventsReachTheQueryEngine() throws Exception {
        Result<Object> app = new Result<>();
        // An app event needs no login, unlike the control event below.
        AC.analysisMgr().writeAppEvent("open", app);
        assertNull(await(app).error);
        assertEquals("open", cloud.events("app_operate").get(0).get("op"));

        Result<Object> noLogin = new Result<>();
        AC.analysisMgr().writeControlEvent(5, "light", noLogin);
        // Read without await: NO_LOGIN is set before any request is made.
        assertEquals(ACException.NO_LOGIN, noLogin.code());
        login("13800000009", "pw");
        Result<Object> control = new Result<>();
        AC.analysisMgr().writeControlEvent(5, "light", control);
        assertNull(await(control).error);
        // A control event's op is a map holding the command under "cmd", not a plain string.
        assertEquals("light", ((Map<?, ?>) cloud.events("device_operate").get(0).get("op")).get("cmd"));
    }
}
