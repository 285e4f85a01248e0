// Stand-in for Firebase's Realtime Database client (in-memory), written for this project.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object data; // immutable; a Map's iteration order is the children's order

    DataSnapshot(DatabaseReference ref, Object data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(data, Query.split(path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> l = new ArrayList<>();
        if (data instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) l.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return l;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        // Children keyed 0, 1, 2 stay a Map here, while Firebase hands such children back as a
        // List.
        return plain(data);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(data, type);
    }

    private static Object plain(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), plain(e.getValue()));
        return m;
    }

    private static Object convert(Object v, Class<?> c) {
        if (v == null) return null;
        // Any non-string value is turned into text here, whereas Firebase throws a
        // DatabaseException when a non-string value is read as String.
        if (c == String.class) return v instanceof String ? v : String.valueOf(plain(v));
        if (c.isInstance(v) || c == boolean.class && v instanceof Boolean) return plain(v);
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
        }
        if (!(v instanceof Map)) throw new DatabaseException("Can't convert " + v.getClass().getName() + " to " + c.getName());
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object o = k.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String name = (String) e.getKey(), set = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                Method m = null;
                for (Method x : c.getMethods()) if (x.getName().equals(set) && x.getParameterTypes().length == 1) m = x;
                if (m != null) {
                    m.setAccessible(true);
                    m.invoke(o, convert(e.getValue(), m.getParameterTypes()[0]));
                    continue;
                }
                Field f = field(c, name);
                if (f != null) {
                    f.setAccessible(true);
                    f.set(o, convert(e.getValue(), f.getType()));
                }
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(e.toString());
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass())
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        return null;
    }
}
