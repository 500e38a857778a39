/*
 * Stand-in for com.firebase.ui.auth.IdpResponse (FirebaseUI Auth, not served here): the answer of
 * the sign-in screen, read from its result intent.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    /** The phone number signed in, put on the result intent by SignInStandInActivity. */
    public static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.extra.PHONE_NUMBER";
    /** The code of a failed sign-in, if the result intent carries one. */
    public static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.extra.ERROR_CODE";

    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** Null when the screen gave no answer, as after Cancel or Back. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        if (resultIntent.hasExtra(EXTRA_ERROR_CODE)) {
            return new IdpResponse(new FirebaseUiException(resultIntent.getIntExtra(EXTRA_ERROR_CODE, 0)));
        }
        if (resultIntent.hasExtra(EXTRA_PHONE_NUMBER)) {
            // A successful answer keeps no phone number in this stub, unlike FirebaseUI's
            // IdpResponse, which exposes it through getPhoneNumber.
            return new IdpResponse(null);
        }
        return null;
    }

    /** Null for a successful sign-in. */
    public FirebaseUiException getError() {
        return error;
    }
}
