/*
 * Acts as the static entry point of the SDK. init stores the application context, major domain and
 * its id in static fields, pushes mode and region into ACConfiguration, and starts a LAN device
 * scan whose outcome is thrown away. sendToService checks its parameters and the stored user id,
 * lets a registered stub answer in test mode, and otherwise hands the message to an
 * ACServiceClient on the AsyncTask thread pool. Most manager getters build one instance on first
 * call and reuse it, while deviceActivator and timerMgr build a new object per call. init must run
 * first, because the other methods read AC.context.
 */
package com.bradalin.cloudservice;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACAnalysisMgr;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACNotificationMgr;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACService;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class AC {
    /**
     * Application-level context set by init. sendToService, ACAnalysisManager and
     * MulticastConfigTask read it for preferences and system services, so it is null until init
     * has run.
     */
    public static Context context;

    /**
     * Test stubs keyed by service name. They are consulted only by sendToService while the mode is
     * TEST_MODE, and addServiceStub overwrites any earlier stub registered under the same name.
     */
    private static HashMap<String, ACService> serviceStubs = new HashMap<String, ACService>();

    /**
     * 测试模式
     */
    public static final int TEST_MODE = 0;

    /**
     * 正式模式
     */
    public static final int PRODUCTION_MODE = 1;

    /**
     * 中国地区（中国，默认）
     */
    public static final int REGIONAL_CHINA = 0;

    /**
     * 东南亚地区
     */
    public static final int REGIONAL_SOUTHEAST_ASIA = 1;

    /**
     * 华东地区
     */
    public static final int REGIONAL_EAST_CHINA = 2;

    /**
     * 本地连接
     */
    public static final int ONLY_LOCAL = 1;

    /**
     * 云端连接
     */
    public static final int ONLY_CLOUD = 2;

    /**
     * 本地连接优先
     */
    public static final int LOCAL_FIRST = 3;

    /**
     * 云端连接优先
     */
    public static final int CLOUD_FIRST = 4;

    /**
     * Values for deviceActivator(int deviceType). DEVICE_ANDROID is -1 and the others run from 0
     * to 9.
     */
    public static final int DEVICE_ANDROID = -1;

    public static final int DEVICE_MTK = 0;
    public static final int DEVICE_HF = 1;
    public static final int DEVICE_MX = 2;

    public static final int DEVICE_MARVELL = 3;
    public static final int DEVICE_QCA4004 = 4;
    public static final int DEVICE_MURATA = 5;

    public static final int DEVICE_WM = 6;
    public static final int DEVICE_RAK = 7;
    public static final int DEVICE_TI = 8;

    public static final int DEVICE_ESP8266 = 9;

    //默认设备连接配网超时时间
    public static int DEVICE_ACTIVATOR_DEFAULT_TIMEOUT = 60 * 1000;
    //本地发现设备默认超时时间
    public static int FIND_DEVICE_DEFAULT_TIMEOUT = 1000;
    //发送数据至局域网设备

    public static int SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT = 1000;

    /**
     * Set by init. ACAnalysisManager copies both values into the context of every analytics
     * message.
     */
    public static String majorDomain;
    public static long majorDomainId;

    private static ACAccountMgr accountMgr;
    private static ACBindMgr bindMgr;
    private static ACGroupMgr groupMgr;
    private static ACNotificationMgr notificationMgr;
    // 移动端分析
    private static ACAnalysisMgr analysisMgr;

    private static ACPushMgr pushMgr;
    private static ACOTAMgr otaMgr;
    private static ACFileMgr fileMgr;
    private static boolean isCreate = true;
    private static boolean isActive = false;
    private static final String APP_START = "start";
    private static final String APP_RESUME = "resume";
    private static final String APP_BACKGROUND = "background";
    /**
     * 初始化
     *
     * @param context
     * @param majorDomain   ac平台上创建的主域名称
     * @param majorDomainId ac平台上创建的平台分配的唯一标识
     * @param mode          TEST 测试模式  PRODUCTION 正式环境
     * @param regional      中国，华东，东南亚
     */
    public static void init(final Application context, String majorDomain, long majorDomainId, int mode, int regional) {
        // Keeps the result of getApplicationContext() rather than the argument itself, so the
        // static field holds the application-level context.
        AC.context = context.getApplicationContext();
        AC.majorDomain = majorDomain;
        AC.majorDomainId = majorDomainId;
        // Both values go into global configuration. sendToService later reads the mode back to
        // decide whether stubs may answer.
        ACConfiguration.setMode(mode);
        ACConfiguration.setRegional(regional);

        // Discovery starts at init with the default 1000 ms timeout, and both callbacks are empty,
        // so the result is ignored. Without Wi-Fi, findLocalDevice clears ACConstant.deviceFinds
        // and reports the error into the empty callback.
        findLocalDevice(AC.FIND_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<List<ACDeviceFind>>() {
            @Override
            public void success(List<ACDeviceFind> output) {
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    /**
     * Chains to the four-argument overload with PRODUCTION_MODE, which in turn adds
     * REGIONAL_CHINA.
     */
    public static void init(Application context, String majorDomain, long majorDomainId) {
        init(context, majorDomain, majorDomainId, AC.PRODUCTION_MODE);
    }

    public static void init(Application context, String majorDomain, long majorDomainId, int mode){
        init(context,majorDomain,majorDomainId,mode,AC.REGIONAL_CHINA);
    }

    /**
     * The address setters only forward to ACConfiguration, so they take effect for requests built
     * after the call.
     */
    public static void setRouterAddress(String routerHost) {
        ACConfiguration.setRouterAddr(routerHost);
    }

    public static void setQueryEngineAddress(String queryEngineHost) {
        ACConfiguration.setQueryEngineAddr(queryEngineHost);
    }

    public static void setAppGatewayAddress(String gatewayUrl) {
        ACConfiguration.setAppGatewayAddr(gatewayUrl);
    }

    /**
     * init also sets the region, so a setRegional call made before init is overwritten by init's
     * regional argument.
     */
    public static void setRegional(int regional) {
        ACConfiguration.setRegional(regional);
    }

    /**
     * 发送数据到app service
     * @param subDomain
     * @param service
     * @param serviceVersion
     * @param data
     * @param callback
     */
    public static void sendToService(String subDomain, final String service, final int serviceVersion, final ACMsg data, final PayloadCallback<ACMsg> callback) {
        // An empty service name, a version of 0 or less, or null data is reported as
        // INVALID_PARAMETERS on the caller's thread. A null service name throws
        // NullPointerException at length() instead.
        if (service.length() <= 0 || serviceVersion <= 0 || data == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // The user id comes from preferences with a default of -1, and any value of 0 or less
        // counts as not logged in. This check runs before the stub lookup, so stubs also need a
        // stored user id.
        Long userId = PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, -1L);
        if (userId <= 0) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // In test mode a registered stub answers the message locally and nothing is sent to
            // the router.
            if (ACConfiguration.getMode() == AC.TEST_MODE && serviceStubs != null) {
                // The lookup uses the service name only and ignores serviceVersion. The stub fills
                // a fresh ACMsg, and success is delivered synchronously on the caller's thread,
                // unlike the network path.
                ACService stub = serviceStubs.get(service);
                if (stub != null) {
                    ACMsg rspMsg = new ACMsg();
                    stub.handleMsg(data, rspMsg);
                    callback.success(rspMsg);
                    return;
                }
            }
            // subDomain replaces the message context only on the way to the router, after no stub
            // answered.
            data.setContext(subDomain);
            // The request goes to the router address from ACConfiguration. A response flagged as
            // an error becomes an ACException built from its error code and its "error" string,
            // and transport failures pass through unchanged.
            final ACServiceClient client = new ACServiceClient(service, serviceVersion, ACConfiguration.getRouterAddr(), data, new ACMsgListener() {
                @Override
                public void finish(ACMsg rspMsg) {
                    if (rspMsg.isErr()) {
                        callback.error(new ACException(rspMsg.getErrCode().intValue(), rspMsg.getString("error")));
                    } else {
                        callback.success(rspMsg);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            });

            // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queueing on
            // AsyncTask's default serial executor.
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * 查找局域网设备
     * @param timoutMs
     * @param callback
     */
    public static void findLocalDevice(int timoutMs, PayloadCallback<List<ACDeviceFind>> callback){
    	// Scanning happens only while Wi-Fi is connected. Otherwise the cached discovery list is
    	// emptied and NO_NETWORK_AVAILABLE is reported synchronously.
    	if (ACUtils.isWifiConnected()) {
            ACDeviceNoNetManager.findDevice(timoutMs, callback);
        } else {
            if (ACConstant.deviceFinds != null) {
                ACConstant.deviceFinds.clear();
            }
            callback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no wifi connect"));
        }
    }

    /**
     * 获取账号管理器
     *
     * @return
     */
    public static ACAccountMgr accountMgr() {
        // Created on first call, and the same instance is returned on every later call for the
        // life of the process. bindMgr, groupMgr, notificationMgr, pushMgr, otaMgr, fileMgr and
        // analysisMgr follow the same pattern.
        if (accountMgr == null) {
            accountMgr = new ACAccountManager();
        }
        return accountMgr;
    }

    /**
     * 获取设备激活器
     *
     * @return
     */
    public static ACDeviceActivator deviceActivator() {
        // A new activator is built on each call, so no activator state is shared between callers.
        return new ACDeviceActivator();
    }

    /**
     * 获取指定配网方式的设备激活器
     *
     * @param deviceType 配网方式, one of the DEVICE_* values
     * @return
     */
    public static ACDeviceActivator deviceActivator(int deviceType) {
        return new ACDeviceActivator(deviceType);
    }

    /**
     * 获取绑定管理器
     *
     * @return
     */
    public static ACBindMgr bindMgr() {
        if (bindMgr == null) {
            bindMgr = new ACDeviceManager();
        }
        return bindMgr;
    }

    /**
     * 获取分组管理器
     *
     * @return
     */
    public static ACGroupMgr groupMgr() {
        if (groupMgr == null) {
            groupMgr = new ACGroupManager();
        }
        return groupMgr;
    }

    /**
     * 获取通知管理器
     *
     * @return
     */
    public static ACNotificationMgr notificationMgr() {
        if (notificationMgr == null) {
            notificationMgr = new ACNotificationManager();
        }
        return notificationMgr;
    }

    /**
     * 获取推送管理器
     *
     * @return
     */
    public static ACPushMgr pushMgr() {
        if (pushMgr == null) {
            pushMgr = new ACPushManager();
        }
        return pushMgr;
    }

    /**
     * 获取定时任务管理器
     *
     * @return
     */
    public static ACTimerMgr timerMgr() {
        // Not cached: each call returns a new manager, and the overload below passes its TimeZone
        // to the constructor.
        return new ACTimerManager();
    }

     /**
     * 获取定时任务管理器
     *
     * @return
     */
    public static ACTimerMgr timerMgr(TimeZone timeZone) {
        return new ACTimerManager(timeZone);
    }

    /**
     * 获取OTA升级管理器
     * @return
     */
    public static ACOTAMgr otaMgr(){
        if(otaMgr == null){
            otaMgr = new ACOTAManager();
        }
        return otaMgr;
    }

    /**
     * 获取文件操作管理器
     *
     * @return
     */
    public static ACFileMgr fileMgr(){
        if(fileMgr == null){
            fileMgr = new ACFileManager();
        }
        return fileMgr;
    }


    /**
     * 获取用户行为分析管理器
     * @return
     */
    public static ACAnalysisMgr analysisMgr(){
        if(analysisMgr == null){
            analysisMgr = new ACAnalysisManager();
        }
        return analysisMgr;
    }

    /**
     * A null stub is ignored without error, and the name is not checked.
     */
    public static void addServiceStub(String name, ACService stub) {
        if (stub != null) {
            serviceStubs.put(name, stub);
        }
    }

}
