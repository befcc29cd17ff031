/*
 * Thin wrapper over a TreeMap, so putting a key again replaces its value and getKeys walks the
 * keys in ascending order.
 */
package com.bradalin.service;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Device message content as numbered keys with typed values (see ACKLVDeviceMsgMarshaller for the
 * types), kept in key order.
 */
public class ACKLVObject {
    private Map<Integer, Object> data = new TreeMap<Integer, Object>();

    public void put(int key, Object value) {
        data.put(key, value);
    }

    public Object get(int key) {
        // An absent key gives null.
        return data.get(key);
    }

    public Set<Integer> getKeys() {
        return data.keySet();
    }
}
