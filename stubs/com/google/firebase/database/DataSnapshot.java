/*
 * Stand-in for com.google.firebase.database.DataSnapshot (firebase-database, not served here): an
 * unchanging copy of the data at one location of the in-memory tree of FirebaseDatabase, taken when
 * the event was raised. getValue() gives String, Boolean, Long, Double, HashMap or ArrayList as
 * stored; getValue(Class) maps that through jackson-databind; getChildren() keeps the listened order.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object data;

    DataSnapshot(DatabaseReference ref, Object data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Object getValue() {
        return FirebaseDatabase.toJava(data);
    }

    public <T> T getValue(Class<T> valueType) {
        Object value = getValue();
        if (value == null) {
            return null;
        }
        try {
            return FirebaseDatabase.MAPPER.convertValue(value, valueType);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert the value at " + ref + " to " + valueType.getName()
                    + ": " + e.getMessage(), e);
        }
    }

    public DataSnapshot child(String path) {
        List<String> keys = DatabaseReference.split(path);
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(data, keys));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(data, DatabaseReference.split(path)) != null;
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        if (!(data instanceof Map)) {
            return Collections.emptyList();
        }
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
            children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
