// Stand-in for Firebase Auth: accounts kept in memory by a process-wide singleton (tests reset `instance` by reflection).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.*;

public class FirebaseAuth {
    public interface AuthStateListener { void onAuthStateChanged(FirebaseAuth auth); }

    private static FirebaseAuth instance;
    private final Map<String, String[]> accounts = new HashMap<>(); // email -> {password, uid}
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser current;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() { return current; }

    public synchronized String getUid() { return current == null ? null : current.getUid(); }

    public synchronized void addAuthStateListener(AuthStateListener l) {
        listeners.add(l);
        tell(l);
    }

    public synchronized void removeAuthStateListener(AuthStateListener l) { listeners.remove(l); }

    /**
     * Accounts are kept only in memory and the returned task is already complete, unlike Firebase
     * Auth, which checks with its server and completes later.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) return Tasks.forException(new Exception("The email " + email + " is already used by another account"));
        if (password.length() < 6) return Tasks.forException(new Exception("The password must have at least 6 characters"));
        accounts.put(email, new String[]{password, UUID.randomUUID().toString().replace("-", "")});
        return signInWithEmailAndPassword(email, password);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] a = accounts.get(email);
        if (a == null) return Tasks.forException(new Exception("There is no account for " + email));
        if (!a[0].equals(password)) return Tasks.forException(new Exception("The password is wrong"));
        current = new FirebaseUser(a[1]);
        for (AuthStateListener l : listeners) tell(l);
        return Tasks.forResult(new AuthResult() {});
    }

    /**
     * This only checks that the account exists and sends no email, unlike Firebase Auth.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        return accounts.containsKey(email) ? Tasks.forResult(null) : Tasks.forException(new Exception("There is no account for " + email));
    }

    private void tell(AuthStateListener l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onAuthStateChanged(this));
    }
}
