// Stand-in for firebase-database's DataSnapshot (not served here): a copy of a node of the in-memory tree.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) { this.value = value; }

    @Nullable public Object getValue() { return value; }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T getValue(@NonNull Class<T> valueType) { return (T) FirebaseDatabase.convert(value, valueType); }

    @NonNull public DataSnapshot child(@NonNull String path) {
        Object v = value;
        for (String k : FirebaseDatabase.split(path)) v = v instanceof Map ? ((Map<?, ?>) v).get(k) : null;
        return new DataSnapshot(v);
    }

    public boolean exists() { return value != null; }

    public long getChildrenCount() { return value instanceof Map ? ((Map<?, ?>) value).size() : 0; }

    @NonNull public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // Child snapshots carry no key or path, and this class has no getKey, unlike the real
        // snapshot.
        if (value instanceof Map) for (Object v : ((Map<?, ?>) value).values()) children.add(new DataSnapshot(v));
        return children;
    }
}
