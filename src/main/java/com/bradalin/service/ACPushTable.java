/*
 * Describes one table row change to push: a class (table) name, column names, a primary-key object
 * and an operation code from the OPTYPE constants. Equality and hashing use only the class name
 * and the primary key. So two instances that differ only in columns or operation count as the same
 * entry in hash-based collections.
 */
package com.bradalin.service;

import java.util.Arrays;

public class ACPushTable {
    /**
     * Operation codes stored in opType. The no-arg and two-argument constructors leave opType at
     * 0, which matches none of them.
     */
    public static final int OPTYPE_CREATE = 1;
    public static final int OPTYPE_REPLACE = 2;
    public static final int OPTYPE_UPDATE = 3;
    public static final int OPTYPE_DELETE = 4;
    private String className;
    private String[] columes;
    private ACObject primaryKey;
    private int opType;

    public ACPushTable() {
    }

    public ACPushTable(String table, ACObject primaryKey) {
        this.className = table;
        // Starts with an empty column array instead of null; opType stays 0.
        this.columes = new String[0];
        this.primaryKey = primaryKey;
    }

    public ACPushTable(String className, String[] columes, ACObject primaryKey, int opType) {
        this.className = className;
        this.columes = columes;
        this.primaryKey = primaryKey;
        this.opType = opType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String[] getColumes() {
        return columes;
    }

    public void setColumes(String[] columes) {
        this.columes = columes;
    }

    public ACObject getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ACObject primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }

    public int getOpType() {
        return opType;
    }

    @Override
    public boolean equals(Object obj) {
        // flag starts true and is cleared when either compared field differs; columns and opType
        // are never compared. The other object's className and primaryKey must be non-null here,
        // since equals is called on them.
        boolean flag = true;
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ACPushTable acPushTable = (ACPushTable) obj;
        if (!acPushTable.className.equals(this.className)) {
            flag = false;
        } else if (!acPushTable.primaryKey.equals(this.primaryKey)) {
            flag = false;
        }
        return flag;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps equal objects in the same
        // hash bucket; Arrays.hashCode accepts null elements.
        return Arrays.hashCode(new Object[]{className, primaryKey});
    }

    @Override
    public String toString() {
        return "ACPushTable{" +
                "className='" + className + '\'' +
                ", columes=" + Arrays.toString(columes) +
                ", primaryKey=" + primaryKey +
                '}';
    }
}
