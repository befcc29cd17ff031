/*
 * Read-only group record with id, name, owner and a status meant to be compared against INVALID,
 * ACTIVE or FROZEN.
 */
package com.bradalin.service;

/**
 * group元数据
 */
public class ACGroup {
    public static final long INVALID = 0;
    public static final long ACTIVE = 1;
    public static final long FROZEN = 2;
    private long id;
    private String name;
    private long owner;
    private long status;

    /**
     * status is a Long unboxed into the long field, so passing null throws NullPointerException.
     */
    public ACGroup(long id, String name, long owner, Long status) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getOwner() {
        return owner;
    }

    public long getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ZGroup{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", owner=" + owner +
                ", status=" + status +
                '}';
    }
}
