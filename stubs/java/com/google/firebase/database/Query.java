// Stand-in for Firebase's Realtime Database client (in-memory), written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final String KEY = "$key";
    final String[] path;
    private final String order, eq, start, end; // order: null (by key), KEY, or a child path

    Query(String[] path, String order, String eq, String start, String end) {
        this.path = path;
        this.order = order;
        this.eq = eq;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, eq, start, end);
    }

    public Query orderByKey() {
        return new Query(path, KEY, eq, start, end);
    }

    public Query equalTo(String value) {
        return new Query(path, order, value, start, end);
    }

    public Query startAt(String value) {
        return new Query(path, order, eq, value, end);
    }

    public Query endAt(String value) {
        return new Query(path, order, eq, start, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, false, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().remove(listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().remove(listener, true);
    }

    static String[] split(String path) {
        List<String> l = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) l.add(s);
        return l.toArray(new String[0]);
    }

    boolean plain() {
        return order == null && eq == null && start == null && end == null;
    }

    // Firebase's order: null < false < true < numbers < strings < objects
    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    private static int cmp(Object a, Object b) {
        int d = rank(a) - rank(b);
        if (d != 0) return d;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private Object valueOf(Map.Entry<String, Object> e) {
        // Keys compare as plain strings, so "10" sorts before "9", whereas Firebase puts keys that
        // parse as 32-bit integers first, in numeric order.
        return order == null || order.equals(KEY) ? e.getKey() : FirebaseDatabase.get(e.getValue(), split(order));
    }

    // The children of node that pass the filters, in query order.
    @SuppressWarnings("unchecked")
    Map<String, Object> select(Object node) {
        List<Map.Entry<String, Object>> l = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                Object v = valueOf(e);
                if ((eq == null || cmp(v, eq) == 0) && (start == null || cmp(v, start) >= 0) && (end == null || cmp(v, end) <= 0)) l.add(e);
            }
        l.sort((x, y) -> {
            int c = cmp(valueOf(x), valueOf(y));
            return c != 0 ? c : x.getKey().compareTo(y.getKey());
        });
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : l) m.put(e.getKey(), e.getValue());
        return m;
    }
}
