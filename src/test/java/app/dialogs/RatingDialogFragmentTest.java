/*
 * Opens a shop's catalogue, presses rate, and takes RatingDialogFragment through its checks in
 * order: no stars, stars without a review, a review that is too long, no network, then a
 * successful submit. After that, a second dialog comes back filled with what was sent.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.ProductCatalogueActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rating a shop from its catalogue's rate button, with the dialog's checks. */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogFragmentTest {

    /** A shop whose ratings no other test reads: the stand-in keeps the rating for the whole run. */
    private static final String INDIRANAGAR_BAKES = "Qw8Er5Ty3Ui6";

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private RatingDialogFragment openRating() {
        // Each open fetches the profile again; on the second open, this fetch brings the user's
        // own rating back.
        Host.merchants(context, INDIRANAGAR_BAKES);
        ProductCatalogueActivity catalogue = Host.openCatalogue(INDIRANAGAR_BAKES).get();
        catalogue.findViewById(R.id.rate).performClick();
        // The dialog is added under the tag "rate" and appears only after the looper has run.
        Host.await(() -> catalogue.getSupportFragmentManager().findFragmentByTag("rate") != null);
        return (RatingDialogFragment) catalogue.getSupportFragmentManager().findFragmentByTag("rate");
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly;
     * returns true at the first match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null when the review field's TextInputLayout shows no error.
     */
    private static String error(View dialog) {
        CharSequence error = ((TextInputLayout) dialog.findViewById(R.id.til_msg)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void ratingIsCheckedSentAndPrefilledNextTime() {
        assertTrue(Host.signIn(context, "+919806080001"));
        RatingDialogFragment rating = openRating();
        View view = rating.getView();
        View submit = view.findViewById(R.id.btn_submit);

        submit.performClick();
        // The no-rating message is searched for in the dialog window's whole view tree, not in the
        // review field's error.
        Host.await(() -> shows(rating.getDialog().getWindow().getDecorView(), context.getString(R.string.txt_select_rating)));

        ((RatingBar) view.findViewById(R.id.rating)).setRating(4);
        submit.performClick();
        // With stars but an empty review, the error is set on the review layout.
        assertEquals(context.getString(R.string.txt_rating_err_1), error(view));

        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 43; i++) {
            tooLong.append("\u0905");   // three UTF-8 bytes each: 129 bytes
        }
        rating.reviewInput.setText(tooLong);
        submit.performClick();
        // The overlong review replaces the empty-review error with the too-long error.
        assertEquals(context.getString(R.string.txt_rating_err_2), error(view));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, submit stops with a toast; the saved NetworkInfo is put back
        // afterwards for the real submit.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        rating.reviewInput.setText("Soft bread, friendly staff");
        submit.performClick();
        assertEquals(context.getString(R.string.txt_network_err_1), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        submit.performClick();
        // A successful submit dismisses the dialog.
        Host.await(() -> !rating.isAdded());
        assertEquals(context.getString(R.string.txt_rating_submit_success), ShadowToast.getTextOfLatestToast());

        // the next profile fetch brings the user's own rating back into the dialog
        RatingDialogFragment again = openRating();
        assertEquals(4f, again.ratingBar.getRating(), 0f);
        assertEquals("Soft bread, friendly staff", again.reviewInput.getText().toString());
        assertNull(error(again.getView()));
        // The progress dialog is closed by the time the prefilled dialog is read.
        assertFalse(again.progressDialog.isShowing());
    }
}
