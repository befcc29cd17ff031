/*
 * Backed by a LinkedHashMap, so getKeys and toString follow insertion order, and a repeated put
 * keeps the key's first position.
 */
package com.bradalin.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Key-value object sent to and read from the cloud. Values read back from JSON are String,
 * Boolean, Long (integers), Double (decimals), ACObject (objects) or List (arrays), as
 * ACObjectMarshaller parses them, so the numeric getters go through Number. A missing key reads as
 * null, 0, false or an empty list.
 */
public class ACObject {
    private Map<String, Object> data = new LinkedHashMap<String, Object>();

    public void put(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Appends value to the list stored under key, starting the list if there is none.
     */
    @SuppressWarnings("unchecked")
    public void add(String key, Object value) {
        // If the value under key is not a List, this cast throws ClassCastException.
        List<Object> list = (List<Object>) data.get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            data.put(key, list);
        }
        list.add(value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        // Any value is turned into text, so a Long 5 reads as "5".
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        // A non-numeric value under key throws ClassCastException here.
        Number value = (Number) data.get(key);
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String key) {
        Number value = (Number) data.get(key);
        // intValue truncates a Long, so 4294967297 reads as 1.
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String key) {
        Boolean value = (Boolean) data.get(key);
        // A missing or null value gives false; a non-Boolean value throws ClassCastException.
        return value != null && value;
    }

    /**
     * An array parsed empty leaves no key behind, so a missing key gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        List<T> value = (List<T>) data.get(key);
        // The empty list is new on each call and is not stored, so adding to it leaves the object
        // unchanged.
        return value == null ? new ArrayList<T>() : value;
    }

    public ACObject getACObject(String key) {
        return (ACObject) data.get(key);
    }

    public void delete(String key) {
        data.remove(key);
    }

    public Set<String> getKeys() {
        return data.keySet();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares contents only; map equality ignores insertion order.
        return obj instanceof ACObject && data.equals(((ACObject) obj).data);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, so equal objects can share hash-based collections.
        return data.hashCode();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
