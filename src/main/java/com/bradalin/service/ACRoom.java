/*
 * Room record within a home: homeId links it to its ACHome, and owner is a user id, all fixed at
 * construction.
 */
package com.bradalin.service;

public class ACRoom {
    private long homeId;
    private long roomId;
    private long owner;
    private String name;

    public ACRoom(long homeId, long roomId, long owner, String name) {
        this.homeId = homeId;
        this.roomId = roomId;
        this.owner = owner;
        this.name = name;
    }

    public long getRoomId() {
        return roomId;
    }

    public String getName() {
        return name;
    }
}
