/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication, not served here): a
 * user signed in by phone number. Its ID token is "stand-in-id-token:" + the phone number, the
 * form the shop server stand-in accepts for that number.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String phoneNumber;

    public FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** A completed task; forceRefresh makes no difference, the token never expires. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Firebase returns a signed JWT that expires after an hour; this token is plain text.
        return Tasks.forResult(new GetTokenResult("stand-in-id-token:" + phoneNumber));
    }
}
