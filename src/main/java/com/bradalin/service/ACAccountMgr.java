/*
 * Account operations: verification codes, registration, logins by password or by third-party
 * OpenID, binding identities, profile changes and session state. Every network operation reports
 * through a VoidCallback or PayloadCallback instead of returning a value; only isLogin and logout
 * answer directly.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * 账号管理器
 */
public interface ACAccountMgr {
    void sendVerifyCode(String account, int template, VoidCallback callback);

    void checkVerifyCode(String account, String verifyCode, PayloadCallback<Boolean> callback);

    void register(String email, String phone, String password, String nickName, String verifyCode, PayloadCallback<ACUserInfo> callback);

    void checkExist(String account, PayloadCallback<Boolean> callback);

    void login(String name, String password, PayloadCallback<ACUserInfo> callback);

    /**
     * loginWithOpenId and bindWithOpenId take the same platform, openId and token triple. The
     * first answers with an ACUserInfo, the second with nothing.
     */
    void loginWithOpenId(ACThirdPlatform acThirdPlatform, String openId, String accessToken, PayloadCallback<ACUserInfo> callback);

    void bindWithOpenId(ACThirdPlatform acThirdPlatform, String openId, String accessToken, VoidCallback callback);

    void bindWithAccount(String email, String phone, String password, String nickName, String verifyCode, VoidCallback callback);

    /**
     * Each entry pairs a platform with its openId, as ACOpenIdInfo holds them.
     */
    void listAllOpenIds(PayloadCallback<List<ACOpenIdInfo>> callback);

    void changePhone(String phone, String password, String verifyCode, VoidCallback callback);

    void changeNickName(String name, VoidCallback callback);

    void changePassword(String oldPassword, String newPassword, VoidCallback callback);

    void resetPassword(String account, String newPassword, String verifyCode, PayloadCallback<ACUserInfo> callback);

    /**
     * The profile is a free-form ACObject, read back through getUserProfile.
     */
    void setUserProfile(ACObject userProfile, VoidCallback callback);

    void getUserProfile(PayloadCallback<ACObject> callback);

    boolean isLogin();

    void logout();
}
