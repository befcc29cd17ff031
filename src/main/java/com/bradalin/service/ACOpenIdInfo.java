/*
 * A third-party identity bound to the account, as ACAccountMgr.listAllOpenIds returns it: the
 * platform and the openId on that platform.
 */
package com.bradalin.service;

public class ACOpenIdInfo {
    private ACThirdPlatform platform;
    private String openId;

    public ACOpenIdInfo(ACThirdPlatform platform, String openId) {
        this.platform = platform;
        this.openId = openId;
    }

    public ACThirdPlatform getPlatform() {
        return platform;
    }

    public String getOpenId() {
        return openId;
    }
}
