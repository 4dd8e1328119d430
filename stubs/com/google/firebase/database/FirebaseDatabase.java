// Stand-in for firebase-database's FirebaseDatabase (not served here): one in-memory tree of maps per JVM.
// Nodes are TreeMaps, leaves String / Long / Double / Boolean; beans are stored by their properties.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private Object data;
    private long lastPushId;
    private final List<Object[]> listeners = new ArrayList<>(); // {Query, ValueEventListener, last value}

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference(String path) { return new DatabaseReference(this, split(path)); }

    synchronized String pushKey() {
        // Keys are "-" and 19 digits of a counter that always grows and is at least the clock in
        // milliseconds times 1000, not the real 20-character push ids; both sort by creation
        // order.
        lastPushId = Math.max(lastPushId + 1, System.currentTimeMillis() * 1000);
        return String.format("-%019d", lastPushId);
    }

    synchronized Object read(List<String> path) {
        Object n = data;
        for (String k : path) n = n instanceof Map ? ((Map<?, ?>) n).get(k) : null;
        return copy(n);
    }

    synchronized void write(List<String> path, Object value) {
        data = put(data, path, 0, store(value));
        for (Object[] l : listeners) changed(l);
    }

    synchronized void transact(List<String> path, Transaction.Handler handler) {
        // The handler runs exactly once, on the stored value, and onComplete always reports a
        // commit with no error; the real client may run the handler several times, first with null
        // when nothing is cached.
        write(path, handler.doTransaction(new MutableData(read(path))).data.value);
        DataSnapshot now = new DataSnapshot(read(path));
        post(() -> handler.onComplete(null, true, now));
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        Object[] l = {query, listener, new Object()};
        listeners.add(l);
        changed(l);
    }

    private static void changed(Object[] l) {
        Object now = ((Query) l[0]).value();
        if (Objects.equals(now, l[2])) return;
        l[2] = now;
        post(() -> ((ValueEventListener) l[1]).onDataChange(new DataSnapshot(now)));
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String k : path.split("/")) if (!k.isEmpty()) keys.add(k);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
        Object child = put(m.get(path.get(i)), path, i + 1, value);
        if (child == null) m.remove(path.get(i)); else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    private static Object copy(Object n) {
        if (!(n instanceof Map)) return n;
        Map<String, Object> m = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) n).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }

    // What the tree keeps for a written value: numbers as Long (whole) or Double, maps and beans as nodes, null as nothing.
    private static Object store(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return v instanceof Double || v instanceof Float ? (d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d) : (Object) ((Number) v).longValue();
        }
        Map<String, Object> m = new TreeMap<>();
        try {
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), store(e.getValue()));
            } else {
                // Annotations such as @Exclude or @PropertyName are not read, unlike the real
                // mapper.
                for (Method g : v.getClass().getMethods()) {
                    String n = g.getName();
                    int p = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                    if (p > 0 && n.length() > p && g.getParameterCount() == 0 && !Modifier.isStatic(g.getModifiers()) && g.getDeclaringClass() != Object.class)
                        m.put(Character.toLowerCase(n.charAt(p)) + n.substring(p + 1), store(g.invoke(v)));
                }
                for (Field f : v.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers())) m.put(f.getName(), store(f.get(v)));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't store " + v.getClass().getName() + ": " + e);
        }
        m.values().removeIf(Objects::isNull);
        return m.isEmpty() ? null : m;
    }

    // A stored value as the type asked for: numbers converted, nodes into beans (no-arg constructor, setters or public fields).
    static Object convert(Object v, Class<?> c) {
        if (v == null) return null;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
        }
        if (c.isInstance(v) || c == boolean.class && v instanceof Boolean) return v;
        if (!(v instanceof Map)) throw new DatabaseException("Can't convert " + v.getClass().getName() + " to " + c.getName());
        try {
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object bean = k.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String name = (String) e.getKey(), setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                Method s = null;
                for (Method m : c.getMethods()) if (m.getName().equals(setter) && m.getParameterCount() == 1) s = m;
                // A key with no matching setter falls back to a public field of the same name, and
                // with neither it is skipped silently; the real mapper logs a warning.
                if (s != null) s.invoke(bean, convert(e.getValue(), s.getParameterTypes()[0]));
                else for (Field f : c.getFields()) if (f.getName().equals(name)) f.set(bean, convert(e.getValue(), f.getType()));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't convert to " + c.getName() + ": " + e);
        }
    }
}
