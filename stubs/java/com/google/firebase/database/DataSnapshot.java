// Stand-in for Firebase Realtime Database: one node of the JSON tree. Numbers come back as Long
// (or Double), booleans as Boolean, text as String.
package com.google.firebase.database;

import org.json.JSONObject;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String name) {
        return new DataSnapshot(value instanceof JSONObject ? ((JSONObject) value).opt(name) : null);
    }

    public Object getValue() {
        if (value instanceof Integer) return ((Integer) value).longValue();
        return value;
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(getValue());
    }
}
