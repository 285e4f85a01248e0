// Stand-in for Firebase's Realtime Database client (in-memory), written for this project.
// Holds the JSON tree (null, a leaf String/Long/Double/Boolean, or a TreeMap that is never mutated once
// built: writes copy the path) and all listener registrations.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance; // tests reset it to null by reflection
    private Object root;
    private final List<Reg> regs = new ArrayList<>();

    FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    private static final class Reg {
        final Query q;
        final Object l;
        final boolean child, once;
        volatile boolean on = true;
        Object view; // last data delivered

        Reg(Query q, Object l, boolean child, boolean once) {
            this.q = q;
            this.l = l;
            this.child = child;
            this.once = once;
        }
    }

    // Every callback goes through here (plain-JVM tests can override it in a same-package subclass).
    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Object get(Object node, String[] path) {
        for (String s : path) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> m = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object c = put(m.get(path[i]), path, i + 1, value);
        if (c == null) m.remove(path[i]);
        else m.put(path[i], c);
        return m.isEmpty() ? null : m;
    }

    synchronized void write(String[] path, Object value) {
        root = put(root, path, 0, value);
        regs.removeIf(r -> !r.on);
        for (Reg r : new ArrayList<>(regs)) if (!r.once) update(r, false);
    }

    synchronized void listen(Query q, Object l, boolean child, boolean once) {
        Reg r = new Reg(q, l, child, once);
        regs.add(r);
        update(r, true);
    }

    synchronized void remove(Object l, boolean child) {
        // This drops the listener from every query it was added to, whereas Firebase's
        // removeEventListener removes it only from the query it is called on.
        for (Reg r : regs) if (r.l == l && r.child == child) r.on = false;
        regs.removeIf(r -> !r.on);
    }

    @SuppressWarnings("unchecked")
    private void update(Reg r, boolean init) {
        Object node = get(root, r.q.path);
        DatabaseReference ref = r.q.getRef();
        if (!r.child) {
            Object v = r.q.plain() ? node : r.q.select(node);
            if (v instanceof Map && ((Map<?, ?>) v).isEmpty()) v = null;
            if (!init && Objects.equals(v, r.view)) return;
            r.view = v;
            DataSnapshot s = new DataSnapshot(ref, v);
            fire(r, () -> ((ValueEventListener) r.l).onDataChange(s));
            return;
        }
        ChildEventListener l = (ChildEventListener) r.l;
        Map<String, Object> o = init ? Collections.<String, Object>emptyMap() : (Map<String, Object>) r.view;
        Map<String, Object> n = r.q.select(node);
        r.view = n;
        List<String> work = new ArrayList<>(o.keySet()), nk = new ArrayList<>(n.keySet());
        for (String k : o.keySet())
            if (!n.containsKey(k)) {
                work.remove(k);
                DataSnapshot s = new DataSnapshot(ref.child(k), o.get(k));
                fire(r, () -> l.onChildRemoved(s));
            }
        // bring the old order to the new one step by step, so each prev key exists on the receiver's side
        for (int i = 0; i < nk.size(); i++) {
            String k = nk.get(i), prev = i == 0 ? null : nk.get(i - 1);
            int j = work.indexOf(k);
            if (j == i) continue;
            if (j >= 0) work.remove(j);
            work.add(i, k);
            DataSnapshot s = new DataSnapshot(ref.child(k), n.get(k));
            fire(r, j < 0 ? () -> l.onChildAdded(s, prev) : () -> l.onChildMoved(s, prev));
        }
        for (int i = 0; i < nk.size(); i++) {
            String k = nk.get(i), prev = i == 0 ? null : nk.get(i - 1);
            if (!o.containsKey(k) || o.get(k).equals(n.get(k))) continue;
            DataSnapshot s = new DataSnapshot(ref.child(k), n.get(k));
            fire(r, () -> l.onChildChanged(s, prev));
        }
    }

    private void fire(Reg r, Runnable call) {
        post(() -> {
            if (!r.on) return;
            if (r.once) r.on = false;
            call.run();
        });
    }
}
