/*
 * Runs account operations as asynchronous requests to the account service. Each public method
 * first checks its arguments, and most account-changing calls also check that a user id is stored.
 * It then builds an ACMsg named after the operation and hands it to an ACServiceClient started on
 * AsyncTask's thread pool. The listener turns an error reply into an ACException built from the
 * reply's error code and "error" text; otherwise it reads reply fields into the caller's callback.
 * Login state lives in preferences under the user id and token keys: register, login,
 * loginWithOpenId, changePassword and resetPassword write both, isLogin reads the id, and logout
 * removes both.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACOpenIdInfo;
import com.bradalin.service.ACThirdPlatform;
import com.bradalin.service.ACUserInfo;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class ACAccountManager implements ACAccountMgr {
    /**
     * Tag for the debug log lines written by loginWithOpenId and resetPassword.
     */
    static final String TAG = ACAccountManager.class.getSimpleName();

    /**
     * Asks the service to send a verification code for the account, using the given template
     * number, which is passed through unchecked. An empty account is rejected at once:
     * callback.error gets INVALID_PARAMETERS on the caller's thread and no request is made.
     */
    @Override
    public void sendVerifyCode(final String account, int template, final VoidCallback callback) {
        if (account.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        } else {
            // A fresh message per call. Its name selects the service operation, and each put key
            // becomes a request field.
            ACMsg acMsg = ACMsg.getACMsg(null);
            acMsg.setName("sendVerifyCode");
            acMsg.put("account", account);
            acMsg.put("template", template);
            // The client takes the account service name, version and router address from
            // ACConfiguration and is started on AsyncTask's shared thread pool. This method
            // therefore returns before any reply arrives, and the listener reports the outcome.
            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME, ACConfiguration.ACCOUNT_SERVICE_VERSION, ACConfiguration.getRouterAddr(), acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    // A reply flagged as an error becomes an ACException with the server's error
                    // code and "error" text. A plain success carries no payload.
                    if (acMsg.isErr()) {
                        callback.error(new ACException(acMsg.getErrCode(), acMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                // Failures reported by the client itself, rather than by a reply, reach the caller
                // unchanged.
                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Asks whether verifyCode matches the code sent to account. Both must be non-empty or the call
     * fails locally with INVALID_PARAMETERS.
     */
    @Override
    public void checkVerifyCode(String account, String verifyCode, final PayloadCallback<Boolean> callback) {
        if(account.length() <= 0 || verifyCode.length() <= 0){
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        }else{
            ACMsg acMsg  = ACMsg.getACMsg(null);
            acMsg.setName("checkVerifyCode");
            acMsg.put("account",account);
            acMsg.put("verifyCode",verifyCode);
            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME,ACConfiguration.ACCOUNT_SERVICE_VERSION,ACConfiguration.getRouterAddr(),acMsg,new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if(acMsg.isErr()){
                        callback.error(new ACException(acMsg.getErrCode(), acMsg.getString("error")));
                    }else{
                        // A false "valid" is delivered through success, not error, so callers must
                        // check the payload to tell a wrong code from a right one.
                        boolean valid = acMsg.getBoolean("valid");
                        callback.success(valid);
                    }
                }

                @Override
                public void error(ACException acException) {
                    callback.error(acException);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Creates an account identified by email, phone or both. On success it stores the returned
     * user id and token, so the user is logged in straight away.
     */
    @Override
    public void register(String email, String phone, String password, String nickName, String verifyCode, final PayloadCallback<ACUserInfo> callback) {
        // Needs at least one of email or phone to be non-null and non-empty, plus a non-empty
        // password and verifyCode. For example, email "" with phone "123" passes, while both null,
        // or both empty, fails. nickName is optional.
        if (!((email != null && email.length() > 0) || (phone != null
                        && phone.length() > 0)) || !(password.length()>0)||!(verifyCode.length()>0)) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        } else {

            ACMsg acMsg = ACMsg.getACMsg(null);
            acMsg.setName("register");
            // Email and phone are each sent whenever they are non-null, even if empty, so an empty
            // email can travel alongside a valid phone.
            if (email != null) {
                acMsg.put("email", email);
            }
            if (phone != null) {
                acMsg.put("phone", phone);
            }
            // A null or empty nickName is left out of the request entirely.
            if (nickName != null && nickName.length() > 0) {
                acMsg.put("nickName", nickName);
            }
            acMsg.put("verifyCode", verifyCode);
            acMsg.put("password", password);

            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME, ACConfiguration.ACCOUNT_SERVICE_VERSION, ACConfiguration.getRouterAddr(), acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if (acMsg.isErr()) {
                        callback.error(new ACException(acMsg.getErrCode(), acMsg.getString("error")));
                    } else {
                        // The nickName put into ACUserInfo comes from the server reply, not from
                        // the argument passed in.
                        long uid = acMsg.getLong("userId");
                        String token = acMsg.getString("token");
                        String name = acMsg.getString("nickName");

                        // Writing these two keys is what makes isLogin return true afterwards, as
                        // long as the stored id is above zero.
                        PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_USERID, uid);
                        PreferencesUtils.putString(AC.context, ACConfiguration.KEY_TOKEN, token);
                        ACUserInfo info = new ACUserInfo(uid, name);
                        callback.success(info);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reports whether an account already exists, read from the reply's "exist" field. As with
     * checkVerifyCode, false arrives as a success.
     */
    @Override
    public void checkExist(String account, final PayloadCallback<Boolean> callback) {
        if(account.length() <= 0){
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        }else{
            ACMsg acMsg = ACMsg.getACMsg(null);
            acMsg.setName("checkExist");
            acMsg.put("account",account);
            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME, ACConfiguration.ACCOUNT_SERVICE_VERSION, ACConfiguration.getRouterAddr(), acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if(acMsg.isErr()){
                        callback.error(new ACException(acMsg.getErrCode(),acMsg.getString("error")));
                    }else{
                        boolean exist = acMsg.getBoolean("exist");
                        callback.success(exist);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Logs in with an account name and password. The name goes under the same "account" key that
     * checkExist and sendVerifyCode use.
     */
    @Override
    public void login(String name, String password, final PayloadCallback<ACUserInfo> callback) {
        if (name.length() <= 0 || password.length()<=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        } else {
            ACMsg acMsg = ACMsg.getACMsg(null);
            acMsg.setName("login");

            acMsg.put("account", name);
            acMsg.put("password", password);
            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME, ACConfiguration.ACCOUNT_SERVICE_VERSION, ACConfiguration.getRouterAddr(), acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if (acMsg.isErr()) {
                        callback.error(new ACException(acMsg.getErrCode(),
                                acMsg.getString("error")));
                    } else {
                        // On success the session is stored as after register, replacing any user
                        // id and token stored earlier.
                        long uid = acMsg.getLong("userId");
                        String token = acMsg.getString("token");
                        String nickName = acMsg.getString("nickName");
                        PreferencesUtils.putLong(AC.context,ACConfiguration.KEY_USERID,uid);
                        PreferencesUtils.putString(AC.context,ACConfiguration.KEY_TOKEN,token);

                        ACUserInfo info = new ACUserInfo(uid, nickName);
                        callback.success(info);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Logs in through a third-party platform by sending the platform's provider string with the
     * openId and accessToken it issued. Only openId and accessToken are checked for emptiness. On
     * success the returned id and token are stored as after login.
     */
    @Override
    public void loginWithOpenId(ACThirdPlatform acThirdPlatform, String openId, String accessToken, final PayloadCallback<ACUserInfo> callback) {
        if(openId.length()<=0|| accessToken.length()<=0){
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        }else{
            ACMsg acMsg = ACMsg.getACMsg(null);
            acMsg.setName("loginWithOpenId");
            acMsg.put("provider",acThirdPlatform.provider);
            acMsg.put("openId",openId);
            acMsg.put("accessToken",accessToken);
            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME,ACConfiguration.ACCOUNT_SERVICE_VERSION,ACConfiguration.getRouterAddr(),acMsg,new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if(acMsg.isErr()){
                        callback.error(new ACException(acMsg.getErrCode(),acMsg.getString("error")));
                    }else{
                        long uid = acMsg.getLong("userId");
                        String token = acMsg.getString("token");
                        String nickName = acMsg.getString("nickName");
                        // Debug trace of the logged-in user id and nickname.
                        LogUtil.d(TAG,"uid:"+uid+"  name:"+nickName);

                        PreferencesUtils.putLong(AC.context,ACConfiguration.KEY_USERID,uid);
                        PreferencesUtils.putString(AC.context,ACConfiguration.KEY_TOKEN,token);
                        ACUserInfo info = new ACUserInfo(uid, nickName);
                        callback.success(info);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Links a third-party identity to the logged-in account. The checks run in order: an empty
     * openId or accessToken gives INVALID_PARAMETERS, then a missing stored user id gives
     * NO_LOGIN. Either one reports synchronously and sends nothing.
     */
    @Override
    public void bindWithOpenId(ACThirdPlatform acThirdPlatform, String openId, String accessToken, final VoidCallback callback) {
        if(openId.length()<=0 || accessToken.length()<=0){
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        }else{
            if(!isLogin()){
                callback.error(new ACException(ACException.NO_LOGIN,"no login"));
            }else{
                // Calls that need a login build their message with getACMsg(""), while the calls
                // that need none pass null.
                ACMsg acMsg = ACMsg.getACMsg("");
                acMsg.setName("bindWithOpenId");
                acMsg.put("provider",acThirdPlatform.provider);
                acMsg.put("openId",openId);
                acMsg.put("accessToken",accessToken);
                new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME,ACConfiguration.ACCOUNT_SERVICE_VERSION,ACConfiguration.getRouterAddr(),acMsg,new ACMsgListener() {
                    @Override
                    public void finish(ACMsg acMsg) {
                        if(acMsg.isErr()){
                            callback.error(new ACException(acMsg.getErrCode(),acMsg.getString("error")));
                        }else{
                            callback.success();
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Attaches an email or phone, with a password, to the logged-in account. It uses register's
     * argument rule and bindWithOpenId's check order, but unlike register it stores nothing on
     * success.
     */
    @Override
    public void bindWithAccount(String email, String phone, String password, String nickName, String verifyCode, final VoidCallback callback) {
        if(!((email!=null&&email.length()>0)||(phone!=null&&phone.length()>0)) ||
                !(password.length()>0)||!(verifyCode.length()>0)){
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        }else{
            if(!isLogin()){
                callback.error(new ACException(ACException.NO_LOGIN,"no login"));
            }else{
                ACMsg acMsg = ACMsg.getACMsg("");
                acMsg.setName("bindWithAccount");
                if(email!=null){
                    acMsg.put("email",email);
                }
                if(phone!=null){
                    acMsg.put("phone",phone);
                }
                acMsg.put("password", password);
                // nickName is put unconditionally here, whereas register drops a null or empty
                // one.
                acMsg.put("nickName", nickName);
                acMsg.put("verifyCode",verifyCode);

                new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME,ACConfiguration.ACCOUNT_SERVICE_VERSION,ACConfiguration.getRouterAddr(),acMsg,new ACMsgListener() {
                    @Override
                    public void finish(ACMsg acMsg) {
                        if(acMsg.isErr()){
                            callback.error(new ACException(acMsg.getErrCode(),acMsg.getString("error")));
                        }else{
                            callback.success();
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Fetches the third-party identities bound to the logged-in account and converts each reply
     * entry into an ACOpenIdInfo, handed over as one list.
     */
    @Override
    public void listAllOpenIds(final PayloadCallback<List<ACOpenIdInfo>> callback) {
        if(!isLogin()){
            callback.error(new ACException(ACException.NO_LOGIN,"no login"));
        }else{
            ACMsg acMsg = ACMsg.getACMsg("");
            acMsg.setName("listAllOpenIds");
            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME,ACConfiguration.ACCOUNT_SERVICE_VERSION,ACConfiguration.getRouterAddr(),acMsg,new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if(acMsg.isErr()){
                        callback.error(new ACException(acMsg.getErrCode(),acMsg.getString("error")));
                    }else{
                        // Each entry in the "openIds" list carries an openId and a provider
                        // string. The output keeps the reply's order and has exactly one item per
                        // entry.
                        List<ACObject> list = acMsg.getList("openIds");
                        List<ACOpenIdInfo> openIds = new ArrayList<ACOpenIdInfo>();
                        for (ACObject obj:list) {
                            String openId = obj.getString("openId");
                            String provider = obj.getString("provider");
                            // Known provider strings map to their ACThirdPlatform constant, tested
                            // as QQ, SINA, WEIXIN, then JINGDONG. Any other string goes to OTHER
                            // after setProvider records that string on it.
                            if(provider.equals(ACThirdPlatform.QQ.provider)){
                                openIds.add(new ACOpenIdInfo(ACThirdPlatform.QQ, openId));
                            }else if(provider.equals(ACThirdPlatform.SINA.provider)){
                                openIds.add(new ACOpenIdInfo(ACThirdPlatform.SINA, openId));
                            }else if(provider.equals(ACThirdPlatform.WEIXIN.provider)){
                                openIds.add(new ACOpenIdInfo(ACThirdPlatform.WEIXIN, openId));
                            }else if(provider.equals(ACThirdPlatform.JINGDONG.provider)){
                                openIds.add(new ACOpenIdInfo(ACThirdPlatform.JINGDONG, openId));
                            }else {
                                ACThirdPlatform.OTHER.setProvider(provider);
                                openIds.add(new ACOpenIdInfo(ACThirdPlatform.OTHER, openId));
                            }
                        }
                        callback.success(openIds);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Changes the phone number of the logged-in account. Phone, password and verification code
     * must all be non-empty. Nothing local changes on success.
     */
    @Override
    public void changePhone(String phone, String password, String verifyCode, final VoidCallback callback) {
        if(phone.length()<=0 || password.length()<=0 || verifyCode.length()<=0){
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        }else{
            if(!isLogin()){
                callback.error(new ACException(ACException.NO_LOGIN,"no login"));
            }else{
                ACMsg acMsg = ACMsg.getACMsg("");
                acMsg.setName("changePhone");
                acMsg.put("phone",phone);
                acMsg.put("password",password);
                acMsg.put("verifyCode",verifyCode);
                new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME,ACConfiguration.ACCOUNT_SERVICE_VERSION,ACConfiguration.getRouterAddr(),acMsg,new ACMsgListener() {
                    @Override
                    public void finish(ACMsg acMsg) {
                        if(acMsg.isErr()){
                            callback.error(new ACException(acMsg.getErrCode(),acMsg.getString("error")));
                        }else{
                            callback.success();
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Sends the new name under "nickName". Only a non-empty name passes the local check, and the
     * login check comes after it.
     */
    @Override
    public void changeNickName(String name, final VoidCallback callback) {
        if(name.length()<=0){
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        }else{
            if(!isLogin()){
                callback.error(new ACException(ACException.NO_LOGIN,"no login"));
            }else{
                ACMsg acMsg = ACMsg.getACMsg("");
                acMsg.setName("changeNickName");
                acMsg.put("nickName",name);
                new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME,ACConfiguration.ACCOUNT_SERVICE_VERSION,ACConfiguration.getRouterAddr(),acMsg,new ACMsgListener() {
                    @Override
                    public void finish(ACMsg acMsg) {
                        if(acMsg.isErr()){
                            callback.error(new ACException(acMsg.getErrCode(),acMsg.getString("error")));
                        }else{
                            callback.success();
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Changes the logged-in user's password, sending the old and new values under "old" and "new".
     * Both must be non-empty.
     */
    @Override
    public void changePassword(String oldPassword, String newPassword, final VoidCallback callback) {

        if(oldPassword.length()<=0 || newPassword.length()<=0){
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        }else{
            if(!isLogin()){
                callback.error(new ACException(ACException.NO_LOGIN,"no login"));
            }else{
                ACMsg acMsg = ACMsg.getACMsg("");
                acMsg.setName("changePassword");
                acMsg.put("old",oldPassword);
                acMsg.put("new",newPassword);
                new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME,ACConfiguration.ACCOUNT_SERVICE_VERSION,ACConfiguration.getRouterAddr(),acMsg,new ACMsgListener() {
                    @Override
                    public void finish(ACMsg acMsg) {
                        if(acMsg.isErr()){
                            callback.error(new ACException(acMsg.getErrCode(),acMsg.getString("error")));
                        }else{
                            // The reply includes a user id and token, which overwrite the stored
                            // ones, so the stored session is the one issued after the change.
                            long uid = acMsg.getLong("userId");
                            String token = acMsg.getString("token");

                            PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_USERID, uid);
                            PreferencesUtils.putString(AC.context,ACConfiguration.KEY_TOKEN,token);

                            callback.success();
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Sets a new password for an account using a verification code and needs no login. Only
     * account and newPassword are checked locally; verifyCode is sent as given.
     */
    @Override
    public void resetPassword(String account, String newPassword, String verifyCode, final PayloadCallback<ACUserInfo> callback) {

        if(account.length()<=0 || newPassword.length()<=0){
            callback.error(new ACException(ACException.INVALID_PARAMETERS,"invalid parameters"));
        }else{
            ACMsg acMsg = ACMsg.getACMsg(null);
            acMsg.setName("resetPassword");
            acMsg.put("account",account);
            acMsg.put("password",newPassword);
            acMsg.put("verifyCode",verifyCode);
            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME,ACConfiguration.ACCOUNT_SERVICE_VERSION,ACConfiguration.getRouterAddr(),acMsg,new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if(acMsg.isErr()){
                        callback.error(new ACException(acMsg.getErrCode(),acMsg.getString("error")));
                    }else{
                        // A successful reset stores the returned user id and token exactly as
                        // login does, so the reset also leaves the user logged in.
                        long uid = acMsg.getLong("userId");
                        String token = acMsg.getString("token");
                        String nickName = acMsg.getString("nickName");
                        LogUtil.d(TAG, "uid:" + uid);
                        PreferencesUtils.putLong(AC.context,ACConfiguration.KEY_USERID,uid);
                        PreferencesUtils.putString(AC.context,ACConfiguration.KEY_TOKEN,token);
                        ACUserInfo info = new ACUserInfo(uid, nickName);
                        callback.success(info);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends an ACObject as the logged-in user's profile under "userProfile". The object is not
     * inspected locally, and only the login check guards the call.
     */
    @Override
    public void setUserProfile(ACObject userProfile, final VoidCallback callback) {
        if (!isLogin()){
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg acMsg = ACMsg.getACMsg("");
            acMsg.setName("setUserProfile");
            acMsg.put("userProfile", userProfile);
            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME, ACConfiguration.ACCOUNT_SERVICE_VERSION, ACConfiguration.getRouterAddr(), acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if (acMsg.isErr()) {
                        callback.error(new ACException(acMsg.getErrCode(), acMsg.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Needs a login. On success the reply's "userProfile" object is handed to the callback as
     * read.
     */
    @Override
    public void getUserProfile(final PayloadCallback<ACObject> callback) {
        if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg acMsg = ACMsg.getACMsg("");
            acMsg.setName("getUserProfile");
            new ACServiceClient(ACConfiguration.ACCOUNT_SERVICE_NAME, ACConfiguration.ACCOUNT_SERVICE_VERSION, ACConfiguration.getRouterAddr(), acMsg, new ACMsgListener() {
                @Override
                public void finish(ACMsg acMsg) {
                    if (acMsg.isErr()) {
                        callback.error(new ACException(acMsg.getErrCode(), acMsg.getString("error")));
                    } else {
                        ACObject userProfile = acMsg.getACObject("userProfile");
                        callback.success(userProfile);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Decides login state from the stored user id alone. A missing key reads as the default -1,
     * and only an id above zero counts, so 0 or any negative value means logged out. The stored
     * token is not consulted.
     */
    @Override
    public boolean isLogin(){
        long uid = PreferencesUtils.getLong(AC.context,ACConfiguration.KEY_USERID,-1);
        if(uid>0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Ends the session locally by removing both keys, after which isLogin reads the -1 default; no
     * request is sent to the service.
     */
    @Override
    public void logout() {
        PreferencesUtils.removeKey(AC.context,ACConfiguration.KEY_USERID);
        PreferencesUtils.removeKey(AC.context,ACConfiguration.KEY_TOKEN);
    }
}
