/*
 * Holds a user id and nickname set once in the constructor. There are no setters, so neither
 * changes afterwards, and toString prints both.
 */
package com.bradalin.service;

public class ACUserInfo {
    private long userId;
    private String nickName;

    public ACUserInfo(long userId, String nickName) {
        this.userId = userId;
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public String toString() {
        return "ACUserInfo{userId=" + userId + ", nickName='" + nickName + "'}";
    }
}
