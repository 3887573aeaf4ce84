package com.evdedex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Single funnel for Firebase Anonymous Sign-In.
 *
 * Work that needs a signed-in Firebase user goes through {@link #whenReady},
 * which queues it until anonymous sign-in has completed. Failed sign-ins are
 * retried every 2 seconds.
 */
public final class FirebaseAuthHelper {

    private static final String TAG = "FirebaseAuthHelper";
    private static final Object LOCK = new Object();
    // Actions waiting for sign-in to complete.
    private static final List<Runnable> PENDING = new ArrayList<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static boolean signInInProgress = false;

    private FirebaseAuthHelper() {}

    /**
     * Runs {@code action} immediately if already signed in, otherwise queues
     * it and starts (or continues) an anonymous sign-in with retry. All queued
     * actions run together once sign-in succeeds with a
     * non-null {@code currentUser}.
     */
    public static void whenReady(Runnable action) {
        if (action == null) return;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            action.run();
            return;
        }

        boolean startSignIn;
        synchronized (LOCK) {
            // Re-check inside the lock: another caller may have just signed in
            // while we were acquiring it.
            auth = FirebaseAuth.getInstance();
            if (auth.getCurrentUser() != null) {
                action.run();
                return;
            }
            PENDING.add(action);
            startSignIn = !signInInProgress;
            if (startSignIn) signInInProgress = true;
        }
        if (startSignIn) startSignIn(auth);
    }

    private static void startSignIn(FirebaseAuth auth) {
        auth.signInAnonymously().addOnCompleteListener(task -> {
            List<Runnable> toRun = null;
            synchronized (LOCK) {
                signInInProgress = false;
                if (task.isSuccessful() && FirebaseAuth.getInstance().getCurrentUser() != null) {
                    toRun = new ArrayList<>(PENDING);
                    PENDING.clear();
                }
            }
            if (toRun != null) {
                for (Runnable r : toRun) r.run();
            } else {
                Throwable err = task.getException();
                Log.w(TAG, "Anonymous sign-in failed: " + (err != null ? err.getMessage() : "unknown"));
                HANDLER.postDelayed(FirebaseAuthHelper::retrySignIn, 2000);
            }
        });
    }

    private static void retrySignIn() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) return;
        synchronized (LOCK) {
            if (signInInProgress) return;
            signInInProgress = true;
        }
        startSignIn(auth);
    }
}
