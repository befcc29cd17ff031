/*
 * Immutable record delivered through the callback given to ACPushMgr.onReceive.
 */
package com.bradalin.service;

/**
 * One change to a watched table: the class (table) name, the kind of change (an
 * ACPushTable.OPTYPE_* value) and the record.
 */
public class ACPushReceive {
    private String className;
    /**
     * Compare against the ACPushTable.OPTYPE_* constants; kept as a long.
     */
    private long opType;
    /**
     * The changed record's fields, as an ACObject.
     */
    private ACObject payload;

    public ACPushReceive(String className, long opType, ACObject payload) {
        this.className = className;
        this.opType = opType;
        this.payload = payload;
    }

    public String getClassName() {
        return className;
    }

    public long getOpType() {
        return opType;
    }

    public ACObject getPayload() {
        return payload;
    }
}
