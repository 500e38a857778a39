/*
 * Dialog where the user writes a subject and a message and sends them as feedback. onCreate
 * prepares a spinner progress dialog. onCreateView wires the submit button, which validates both
 * fields and then starts a SendFeedbackTask whose FeedbackCallback holds this dialog. onStart
 * stretches the window to full width.
 */
package app.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.cart.SendFeedbackTask;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.momocart.R;

import java.util.Objects;

public class FeedbackDialog extends DialogFragment {


    public TextInputEditText subjectInput, feedbackInput;
    public TextInputLayout subjectLayout, feedbackLayout;

    public ProgressDialog progressDialog;

    public FeedbackDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Progress dialog
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Makes the dialog as wide as the screen and as tall as its content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_feedback, container, false);

        if (getDialog() != null) {
            // A window feature must be requested before the dialog's content is set, so it is done
            // while the view is created; ADJUST_RESIZE shrinks the window when the keyboard opens
            // so the fields stay visible.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        // Views
        subjectInput = view.findViewById(R.id.tiet_subject);
        subjectLayout = view.findViewById(R.id.til_subject);
        feedbackInput = view.findViewById(R.id.tiet_feedback);
        feedbackLayout = view.findViewById(R.id.til_feedback);
        Button submitButton = view.findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requireNonNull throws if an input returns no Editable; empty text is handled
                // below.
                String subject = Objects.requireNonNull(subjectInput.getText()).toString();
                String feedback = Objects.requireNonNull(feedbackInput.getText()).toString();

                // The subject is checked first, so at most one field error is set per tap and the
                // feedback field is not checked while the subject is empty.
                if (subject.isEmpty()) {
                    subjectLayout.setError(getString(R.string.txt_send_feedback_err_1));
                } else if (feedback.isEmpty()) {
                    feedbackLayout.setError(getString(R.string.txt_send_feedback_err_2));
                } else {
                    // The guard keeps repeated taps from showing the dialog twice, though each
                    // valid tap still starts a new task.
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }

                    SendFeedbackTask task = new SendFeedbackTask(getContext(), new FeedbackCallback(FeedbackDialog.this));
                    // Subject and feedback are passed in this order as the task's parameters.
                    task.execute(subject, feedback);
                }
            }
        });

        return view;
    }
}
