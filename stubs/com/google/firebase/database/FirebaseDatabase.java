// Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database is not served): an
// in-process tree of values per database URL. A write that changes what is stored reaches the
// value listeners on the written path, its parents and its children, on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final DatabaseReference ref;

        Registration(DatabaseReference ref, ValueEventListener listener) {
            this.ref = ref;
            this.path = ref.path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {}

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        FirebaseDatabase db = INSTANCES.get(key);
        if (db == null) {
            db = new FirebaseDatabase();
            INSTANCES.put(key, db);
        }
        return db;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    synchronized void write(DatabaseReference ref, Object value, DatabaseReference.CompletionListener done) {
        List<Registration> affected = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (Registration r : registrations) {
            if (isPrefix(r.path, ref.path) || isPrefix(ref.path, r.path)) {
                affected.add(r);
                before.add(read(r.path));
            }
        }
        if (value == null) remove(ref.path); else put(ref.path, value);
        for (int i = 0; i < affected.size(); i++) {
            Registration r = affected.get(i);
            Object now = read(r.path);
            if (!Objects.equals(before.get(i), now)) deliver(r, now);
        }
        if (done != null) mainHandler.post(() -> done.onComplete(null, ref));
    }

    synchronized void addListener(DatabaseReference ref, ValueEventListener listener) {
        Registration r = new Registration(ref, listener);
        registrations.add(r);
        deliver(r, read(ref.path));
    }

    synchronized void removeListener(DatabaseReference ref, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(ref.path));
    }

    private void deliver(Registration r, Object value) {
        DataSnapshot snapshot = new DataSnapshot(r.ref, value);
        mainHandler.post(() -> {
            synchronized (this) {
                if (!registrations.contains(r)) return;
            }
            r.listener.onDataChange(snapshot);
        });
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    /** A deep copy of what is stored at the path: a leaf value, a TreeMap of children, or null. */
    private Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof TreeMap)) return null;
            node = ((TreeMap<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<String, Object> out = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) node).entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) return;
        TreeMap<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            Object child = node.get(key);
            if (!(child instanceof TreeMap)) {
                child = new TreeMap<String, Object>();
                node.put(key, child);
            }
            node = (TreeMap<String, Object>) child;
        }
        node.put(path.get(path.size() - 1), value);
    }

    @SuppressWarnings("unchecked")
    private void remove(List<String> path) {
        if (path.isEmpty()) {
            root.clear();
            return;
        }
        List<TreeMap<String, Object>> chain = new ArrayList<>();
        TreeMap<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            chain.add(node);
            Object child = node.get(key);
            if (!(child instanceof TreeMap)) return;
            node = (TreeMap<String, Object>) child;
        }
        node.remove(path.get(path.size() - 1));
        // Empty parents disappear, as in the real database.
        for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
            chain.get(i).remove(path.get(i));
            node = chain.get(i);
        }
    }
}
