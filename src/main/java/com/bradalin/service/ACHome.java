/*
 * Home record holding its id, the owning user's id and its name, all fixed at construction.
 */
package com.bradalin.service;

public class ACHome {
    private long homeId;
    private long owner;
    private String name;

    public ACHome(long homeId, long owner, String name) {
        this.homeId = homeId;
        this.owner = owner;
        this.name = name;
    }

    public long getHomeId() {
        return homeId;
    }

    public String getName() {
        return name;
    }
}
