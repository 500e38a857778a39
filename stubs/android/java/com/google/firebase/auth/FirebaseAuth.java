/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, not served here).
 * Only the members the app calls, plus updateCurrentUser, through which the stand-in sign-in screen
 * (com.firebase.ui.auth.SignInStandInActivity) makes the phone number it took the current user.
 * The user is held in memory for the life of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * The user is held only in memory, so a new process starts signed out, whereas Firebase keeps
     * the signed-in user across restarts.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<Void> updateCurrentUser(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
