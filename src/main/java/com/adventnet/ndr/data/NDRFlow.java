package com.adventnet.ndr.data;

import java.util.HashMap;

/**
 * A translated flow record: named fields handed to the NDR processor.
 */
public class NDRFlow {

    private final HashMap<String, Object> fields = new HashMap<>();

    public void add(String name, Object value) {
        fields.put(name, value);
    }

    public Object get(String name) {
        return fields.get(name);
    }

    /**
     * Drops every field, so a reused record carries nothing of the flow before it.
     */
    public void clear() {
        fields.clear();
    }
}
