/*
 * Opens a shop's reviews screen the way a user does and checks either the listed review or the
 * empty view. reviewsOf registers the merchant, builds its catalogue and clicks the review button.
 * It then builds ViewReviewsActivity from the intent the catalogue started and returns only once
 * the progress dialog has closed. One shop is expected to have a single review and the other none,
 * and a final check covers destroying the screen while it loads.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A shop's reviews, opened from its catalogue's review button. */
@RunWith(RobolectricTestRunner.class)
public class ViewReviewsActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private ViewReviewsActivity reviewsOf(String catalogueToken) {
        Host.merchants(context, catalogueToken);
        ProductCatalogueActivity catalogue = Host.openCatalogue(catalogueToken).get();
        catalogue.findViewById(R.id.review).performClick();
        ViewReviewsActivity reviews = Robolectric.buildActivity(ViewReviewsActivity.class,
                shadowOf(catalogue).getNextStartedActivity()).setup().get();
        // The list is read only after loading ends, which the closed progress dialog marks.
        Host.await(() -> !reviews.progressDialog.isShowing());
        return reviews;
    }

    @Test
    public void reviewsListReviewerStarsTextAndDate() {
        assertTrue(Host.signIn(context, "+919806090001"));
        ViewReviewsActivity reviews = reviewsOf("7Weo1Qe8Zo2S");
        assertEquals("Green Basket", reviews.getTitle().toString());
        assertEquals(1, reviews.adapter.getItemCount());
        View row = Host.row(reviews.recyclerView, 0);
        assertEquals("Asha", Host.text(row, R.id.username));
        // The rating is compared with zero tolerance, so four stars must come back as exactly 4.
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0f);
        assertEquals("Fresh fruit and quick delivery", Host.text(row, R.id.review));
        // The expected date is formatted here from the same timestamp rather than written out, so
        // it follows the test machine's default time zone.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date(1704067200000L)),
                Host.text(row, R.id.date));
        // With one review listed, the empty view must be GONE.
        assertEquals(View.GONE, reviews.emptyView.getVisibility());
    }

    @Test
    public void aShopWithoutReviewsShowsTheEmptyView() {
        assertTrue(Host.signIn(context, "+919806090002"));
        ViewReviewsActivity reviews = reviewsOf("Bn4Ty7Ui1Op0");
        assertEquals(0, reviews.adapter.getItemCount());
        assertEquals(View.VISIBLE, reviews.emptyView.getVisibility());

        // closing the screen while its fetch runs takes the spinner with it
        ActivityController<ViewReviewsActivity> closing = Robolectric.buildActivity(ViewReviewsActivity.class, reviews.getIntent()).create();
        closing.destroy();
        assertFalse(closing.get().progressDialog.isShowing());
    }
}
