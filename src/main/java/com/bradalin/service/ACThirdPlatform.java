/*
 * Enum constants are single shared instances, so setProvider, for example on OTHER, changes the
 * provider name everywhere it is read.
 */
package com.bradalin.service;

/**
 * Third-party account platforms; provider is the name the account service uses for each. OTHER
 * takes the provider name of any platform not listed.
 */
public enum ACThirdPlatform {
    QQ("qq"), SINA("sina"), WEIXIN("weixin"), JINGDONG("jingdong"), OTHER("other");

    public String provider;

    ACThirdPlatform(String provider) {
        this.provider = provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
