// Stand-in for Firebase's Realtime Database client (in-memory), written for this project.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {
    private static long lastPush;

    DatabaseReference(String[] path) {
        super(path, null, null, null, null);
    }

    public DatabaseReference child(String path) {
        String[] add = split(path), p = Arrays.copyOf(this.path, this.path.length + add.length);
        System.arraycopy(add, 0, p, this.path.length, add.length);
        return new DatabaseReference(p);
    }

    // Fixed-width microsecond-based keys: they sort in creation order.
    public DatabaseReference push() {
        long n;
        synchronized (DatabaseReference.class) {
            n = lastPush = Math.max(System.currentTimeMillis() * 1000, lastPush + 1);
        }
        // The key is a dash plus 19 digits from a rising counter, unlike Firebase's 20-character
        // push IDs, which mix the time with random characters.
        return child(String.format(Locale.ROOT, "-%019d", n));
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.getInstance().write(path, toNode(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    // Converts a value to a tree node; maps and objects (through their getters) become TreeMaps, empty ones null.
    private static Object toNode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return (v instanceof Double || v instanceof Float) && d != (long) d ? (Object) d : (Object) ((Number) v).longValue();
        }
        Map<String, Object> src = new HashMap<>();
        if (v instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) src.put(String.valueOf(e.getKey()), e.getValue());
        else for (Method m : v.getClass().getMethods()) {
            String n = m.getName();
            int p = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
            if (p == 0 || n.length() == p || n.equals("getClass") || m.getParameterTypes().length > 0
                    || m.getReturnType() == void.class || Modifier.isStatic(m.getModifiers())) continue;
            try {
                m.setAccessible(true);
                src.put(Character.toLowerCase(n.charAt(p)) + n.substring(p + 1), m.invoke(v));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException(e.toString());
            }
        }
        TreeMap<String, Object> m = new TreeMap<>();
        for (Map.Entry<String, Object> e : src.entrySet()) {
            Object c = toNode(e.getValue());
            if (c != null) m.put(e.getKey(), c);
        }
        return m.isEmpty() ? null : m;
    }
}
