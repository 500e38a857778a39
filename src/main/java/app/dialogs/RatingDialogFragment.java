/*
 * Collects a star rating and a short review for one merchant and sends them through
 * RateMerchantTask. onCreate runs first: it reads the merchant token and builds a spinner dialog
 * that cannot be cancelled. onCreateView then wires the submit button that shows this spinner.
 * onStart widens the window to the screen. A submit goes out only with a non-zero rating, a review
 * of 1 to 128 UTF-8 bytes and an available network.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.cart.RateMerchantTask;
import app.database.MerchantStore;
import app.model.Merchant;
import app.util.AppUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.momocart.R;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This dialog rates and reviews for the "token" argument. It is prefilled from the JSON stored in
 * the merchant's rating.
 */
public class RatingDialogFragment extends DialogFragment implements RateMerchantTask.RateMerchantListener {
    /**
     * Used when no stored rating can be read. The submit button also rejects 0, so a bar left
     * untouched cannot be sent.
     */
    public static final int DEFAULT_RATING = 0;

    public RatingBar ratingBar;
    public TextInputEditText reviewInput;
    public TextInputLayout reviewLayout;
    public ProgressDialog progressDialog;
    /**
     * Stays null when there are no arguments or no "token" key.
     */
    public String merchantToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_rating, container, false);
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Removes the title before the dialog gets its content. ADJUST_RESIZE lets the window
            // shrink above the keyboard so the review field stays in view.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (dialog.getWindow() != null)
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        Button btSubmit = (Button)v.findViewById(R.id.btn_submit);

        int currentRating = DEFAULT_RATING;
        String reviewText = null;

        reviewLayout = (TextInputLayout)v.findViewById(R.id.til_msg);
        reviewInput = (TextInputEditText) v.findViewById(R.id.tiet_msg);
        ratingBar = (RatingBar)v.findViewById(R.id.rating);

        // see if we have any previous rating & existing text to be shown to user
        // Without a token nothing is prefilled and the bar stays at DEFAULT_RATING.
        if (merchantToken != null) {
            Merchant merchant = MerchantStore.getInstance(getContext()).getMerchant(merchantToken);

            if (null != merchant.rating) {
                try {
                    // Missing or unreadable JSON throws, which leaves currentRating at 0.
                    JSONObject object = new JSONObject(merchant.rating);
                    currentRating = object.getInt("rating");
                } catch (JSONException je) {
                    if(AppUtils.debugEnabled) {
                        je.printStackTrace();
                    }
                }
            }

            // get any existing review
            if (null != merchant.rating) {
                try {
                    // Parsing again keeps the review readable even when reading "rating" failed. A
                    // JSON null review gives no text.
                    JSONObject object = new JSONObject(merchant.rating);
                    reviewText = object.isNull("review") ? null : object.getString("review");
                } catch (JSONException je) {
                    if(AppUtils.debugEnabled) {
                        je.printStackTrace();
                    }
                }
            }

            // show in UI
            ratingBar.setRating(currentRating);
            if (null != reviewText && !reviewText.isEmpty()) {
                reviewInput.setText(reviewText);
            }
        }

        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The float is truncated, so 3.5 stars becomes 3.
                final int rating = (int)ratingBar.getRating();
                final String review = Objects.requireNonNull(reviewInput.getText()).toString();

                // Only the first failed check is reported: a missing rating in a snackbar, then an
                // empty or over-long review as an error on the text layout.
                if (rating == 0) {
                    Snackbar.make(getView(), getString(R.string.txt_select_rating), Snackbar.LENGTH_SHORT).show();
                } else if (review.isEmpty()) {
                    reviewLayout.setError(getString(R.string.txt_rating_err_1));
                    reviewInput.requestFocus();
                } else if (review.getBytes(StandardCharsets.UTF_8).length > 128) {
                    reviewLayout.setError(getString(R.string.txt_rating_err_2));
                    reviewInput.requestFocus();
                } else {
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        // The check stops a repeated tap from showing the spinner a second time.
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }

                        // network is available, now execute the task
                        RateMerchantTask task = new RateMerchantTask(getContext(), RatingDialogFragment.this);
                        // Parameters go as strings in the order token, rating, review. This
                        // fragment is passed as the task's listener.
                        task.execute(merchantToken, String.valueOf(rating), review);
                    } else {
                        // Nothing is sent, and the dialog stays open for another try.
                        Toast.makeText(getContext(), getString(R.string.txt_network_err_1), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                // Set here because the window exists by this point. Width fills the screen and
                // height follows the content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // remember the merchant token here
            merchantToken = bundle.getString("token", null);
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }
}
