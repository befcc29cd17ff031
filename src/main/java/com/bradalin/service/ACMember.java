/*
 * Member of a bind group, as listed by ACBindMgr.listMembers. status and type are kept as raw
 * numbers, fixed at construction.
 */
package com.bradalin.service;

public class ACMember {
    private long groupId;
    private long userId;
    private String name;
    private long status;
    private long type;

    public ACMember(long groupId, long userId, String name, long status, long type) {
        this.groupId = groupId;
        this.userId = userId;
        this.name = name;
        this.status = status;
        this.type = type;
    }
}
