// Stand-in for firebase-database's Query (not served here): reads of the in-memory tree, optionally filtered
// by orderByChild(key).equalTo(value); listeners are called on the main looper.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderKey, equal;

    Query(FirebaseDatabase db, List<String> path, String orderKey, String equal) { this.db = db; this.path = path; this.orderKey = orderKey; this.equal = equal; }

    public Query orderByChild(String key) { return new Query(db, path, key, equal); }

    public Query equalTo(String value) { return new Query(db, path, orderKey, value); }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object v = value();
        FirebaseDatabase.post(() -> listener.onDataChange(new DataSnapshot(v)));
    }

    // Hears the current value, then each change of it.
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    Object value() {
        Object v = db.read(path);
        // Without equalTo, orderByChild does nothing: children stay in key order, where the real
        // query returns them sorted by that child's value.
        if (equal == null) return v;
        if (!(v instanceof Map)) return null;
        Map<String, Object> m = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            Object c = e.getValue();
            if (orderKey != null) for (String k : FirebaseDatabase.split(orderKey)) c = c instanceof Map ? ((Map<?, ?>) c).get(k) : null;
            if (equal.equals(c)) m.put((String) e.getKey(), e.getValue());
        }
        return m.isEmpty() ? null : m;
    }
}
