/*
 * Stand-in for FirebaseUI Auth's phone sign-in screens (FirebaseUI and Firebase Authentication
 * are not served here). A plain screen with a phone number field and OK/Cancel. OK makes the
 * number, as typed, the FirebaseAuth current user and answers RESULT_OK; Cancel (or Back) answers
 * RESULT_CANCELED with no data. Declared in the app's manifest for the action of AuthUI's intent.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class SignInStandInActivity extends Activity {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";

    public EditText phoneNumberInput;
    public Button okButton;
    public Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        phoneNumberInput = new EditText(this);
        phoneNumberInput.setHint("Phone number, e.g. +919876543210");
        phoneNumberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phoneNumberInput);

        okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        layout.addView(okButton);

        cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        layout.addView(cancelButton);

        setContentView(layout);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneNumberInput.getText().toString();
                if (phoneNumber.isEmpty()) {
                    phoneNumberInput.setError("Enter a phone number");
                    return;
                }
                // Any non-empty text is accepted and signed in exactly as typed, with no format
                // check and no SMS code. FirebaseUI's phone flow verifies the number with a code
                // before signing in.
                FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(phoneNumber));
                Intent data = new Intent();
                data.putExtra(IdpResponse.EXTRA_PHONE_NUMBER, phoneNumber);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
