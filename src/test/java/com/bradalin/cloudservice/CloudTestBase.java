/*
 * Before each test, a new CloudHost starts and the SDK is initialised and pointed at it for the
 * router, query engine and app gateway; after the test, the host stops. Result records a
 * callback's outcome and counts calls, and await drives the main looper until a Result has been
 * called. login registers the account on the host first, then logs in through the SDK.
 */
package com.bradalin.cloudservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradalin.hosts.CloudHost;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * Starts the cloud stand-in and points an initialised SDK at it, as an app's start would.
 */
@Config(application = android.app.Application.class)
public abstract class CloudTestBase {
    // Six bytes, one of them 0x80 or above, as the activation and discovery answers carry it.
    protected static final long MAJOR_DOMAIN_ID = 0x010283040506L;
    /**
     * A new host for every test; subclasses read its addresses and issued codes.
     */
    protected CloudHost cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudHost.start();
        // init runs first, and the setters after it override the addresses it configured.
        AC.init(RuntimeEnvironment.getApplication(), "weatheron", MAJOR_DOMAIN_ID);
        AC.setRouterAddress(cloud.routerAddr());
        // The query engine uses the router's address, which AccountTest relies on after
        // re-initialising.
        AC.setQueryEngineAddress(cloud.routerAddr());
        AC.setAppGatewayAddress(cloud.gatewayUrl());
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    /**
     * One callback's outcome.
     */
    public static class Result<T> implements PayloadCallback<T>, VoidCallback {
        public T value;
        public ACException error;
        /**
         * Counts every callback, success or error; await waits for at least one.
         */
        public int calls;

        @Override
        public void success(T result) {
            value = result;
            calls++;
        }

        @Override
        public void success() {
            calls++;
        }

        @Override
        public void error(ACException e) {
            error = e;
            calls++;
        }

        public int code() {
            // 0 means no error; otherwise it is the SDK's code, such as 3005 for a bad login in
            // AccountTest.
            return error == null ? 0 : error.getErrorCode();
        }
    }

    /**
     * Runs the main looper until the condition holds (10 s at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 10 s deadline is measured from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs the tasks queued on the main looper, so callbacks posted there are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their work.
            Thread.sleep(10);
        }
    }

    public static <T> Result<T> await(final Result<T> result) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any call counts, so an error ends the wait just as a success does.
                return result.calls > 0;
            }
        });
        return result;
    }

    /**
     * Registers an account on the cloud stand-in and logs in with it through the SDK.
     */
    protected long login(String account, String password) throws Exception {
        // The account exists on the host before login, so tests never register through the SDK
        // just to log in.
        cloud.registerAccount(account, password, "nick");
        Result<ACUserInfo> login = new Result<>();
        AC.accountMgr().login(account, password, login);
        return await(login).value.getUserId();
    }
}
