/*
 * Stand-in for com.firebase.ui.auth.FirebaseUiException (FirebaseUI Auth, not served here): the
 * error of a failed sign-in, with its code.
 */
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    private final int errorCode;

    public FirebaseUiException(int errorCode) {
        super("Sign-in error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
