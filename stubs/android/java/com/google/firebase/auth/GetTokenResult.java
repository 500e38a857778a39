/*
 * Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Authentication, not served here):
 * the result of FirebaseUser.getIdToken.
 */
package com.google.firebase.auth;

/**
 * Holds only the token, while Firebase's result also carries claims and an expiry time.
 */
public class GetTokenResult {

    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
