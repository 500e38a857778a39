/*
 * Stand-in for com.firebase.ui.auth.AuthUI (FirebaseUI Auth, which needs Firebase Authentication,
 * not served here). Only the members the app calls. The sign-in intent opens the stand-in screen
 * SignInStandInActivity, which offers phone sign-in only.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {

        private IdpConfig() {
        }

        public static class PhoneBuilder {

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {

        private SignInIntentBuilder() {
        }

        /** The stand-in screen offers phone sign-in, the only provider the app asks for. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            // The providers list is ignored here. In FirebaseUI, the providers passed here decide
            // which sign-in methods the screen offers.
            return this;
        }

        /** Resolved by the manifest entry of SignInStandInActivity. */
        public Intent build() {
            return new Intent(SignInStandInActivity.ACTION_SIGN_IN);
        }
    }
}
