/*
 * Robolectric tests of the SDK's account manager against the CloudHost that CloudTestBase starts
 * before each test. Each call takes a Result, and await runs the main looper until the callback
 * fires, so the steps within a test happen in order. The tests cover the verify-code, register,
 * profile, password-change and login path, per-mode address settings, and errors reported without
 * a server round trip.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Init with the router setting, then the account flow against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CloudTestBase {

    @Test
    public void registerLoginProfileAndPassword() throws Exception {
        Result<Object> sent = new Result<>();
        AC.accountMgr().sendVerifyCode("13800000000", 1, sent);
        // A null error means the host issued a code; it is read back from the host just below.
        assertEquals(null, await(sent).error);

        Result<ACUserInfo> reg = new Result<>();
        // cloud.verifyCode returns the code the host generated for this number, so registration
        // passes its check.
        AC.accountMgr().register("", "13800000000", "pw1", "Ann", cloud.verifyCode("13800000000"), reg);
        assertEquals("Ann", await(reg).value.getNickName());
        // Registration leaves the SDK logged in, and the profile calls that follow rely on that.
        assertTrue(AC.accountMgr().isLogin());

        ACObject profile = new ACObject();
        profile.put("city", "Hangzhou");
        Result<Object> set = new Result<>();
        AC.accountMgr().setUserProfile(profile, set);
        // Waited for, so the read that follows sees the stored profile.
        await(set);
        Result<ACObject> got = new Result<>();
        AC.accountMgr().getUserProfile(got);
        assertEquals("Hangzhou", await(got).value.getString("city"));

        Result<Object> changed = new Result<>();
        AC.accountMgr().changePassword("pw1", "pw2", changed);
        // code() of 0 means the callback reported no error.
        assertEquals(0, await(changed).code());
        AC.accountMgr().logout();
        assertFalse(AC.accountMgr().isLogin());

        Result<ACUserInfo> old = new Result<>();
        AC.accountMgr().login("13800000000", "pw1", old);
        // After the change, the old password fails with error code 3005 and this exact message.
        assertEquals(3005, await(old).code());
        assertEquals("wrong account or password", old.error.getMessage());
        Result<ACUserInfo> login = new Result<>();
        AC.accountMgr().login("13800000000", "pw2", login);
        // Getting the same user id as at registration shows that the new password reaches the same
        // account.
        assertEquals(reg.value.getUserId(), await(login).value.getUserId());
    }

    @Test
    public void addressSettingsAreKeptPerMode() {
        // The addresses set by the base setup are the ones ACConfiguration reports.
        assertEquals(cloud.routerAddr(), ACConfiguration.getRouterAddr());
        assertEquals(cloud.gatewayUrl(), ACConfiguration.getAppGatewayAddr());
        // Initialising in TEST_MODE replaces the router address set up in the base class with a
        // fixed one.
        AC.init(RuntimeEnvironment.getApplication(), "weatheron", MAJOR_DOMAIN_ID, AC.TEST_MODE);
        assertEquals("test.vendor.example:5000", ACConfiguration.getRouterAddr());
        AC.setQueryEngineAddress("127.0.0.1:1");
        assertEquals("127.0.0.1:1", ACConfiguration.getQueryEngineAddr());
        AC.init(RuntimeEnvironment.getApplication(), "weatheron", MAJOR_DOMAIN_ID);
        // Re-initialising in the default mode brings back that mode's query engine address from
        // the setup, not the one set while in test mode.
        assertEquals(cloud.routerAddr(), ACConfiguration.getQueryEngineAddr());
    }

    @Test
    public void localChecksComeBeforeTheCloud() throws Exception {
        Result<Boolean> empty = new Result<>();
        // Read without await: an empty code fails with INVALID_PARAMETERS before checkVerifyCode
        // returns, otherwise code() would still be 0.
        AC.accountMgr().checkVerifyCode("13800000000", "", empty);
        assertEquals(ACException.INVALID_PARAMETERS, empty.code());

        Result<Object> noLogin = new Result<>();
        // This test never logs in, so NO_LOGIN also comes back synchronously.
        AC.accountMgr().changeNickName("Bob", noLogin);
        assertEquals(ACException.NO_LOGIN, noLogin.code());

        Result<Boolean> wrong = new Result<>();
        // A wrong but non-empty code reaches the host, which answers success with FALSE rather
        // than an error.
        AC.accountMgr().checkVerifyCode("13800000000", "000000", wrong);
        assertEquals(Boolean.FALSE, await(wrong).value);
    }
}
