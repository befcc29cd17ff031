/*
 * One user of a home, as listed by ACGroupMgr.listHomeUsers, with contact fields and userType as
 * the service sends them.
 */
package com.bradalin.service;

public class ACHomeUser {
    private long userId;
    private long homeId;
    /**
     * userType is kept as a raw number.
     */
    private long userType;
    private String phone;
    private String email;
    private String nickName;

    public ACHomeUser(long userId, long homeId, long userType, String phone, String email, String nickName) {
        this.userId = userId;
        this.homeId = homeId;
        this.userType = userType;
        this.phone = phone;
        this.email = email;
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }
}
