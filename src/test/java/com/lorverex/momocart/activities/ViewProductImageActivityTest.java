/*
 * Follows product and shop pictures from download to ViewProductImageActivity. The first test
 * opens a catalogue and taps its first category row. It waits for the Apple product's two image
 * entries and their files, and for the row's ImageView to hold a bitmap. It then taps the picture,
 * builds the viewer from the intent the catalogue started, and pages with next and prev. The
 * second test waits for the shop logo's file, opens HomeActivity with a city filter, and taps
 * Green Basket's logo in the merchant results. Background work is awaited at each step before
 * anything is asserted.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.database.MerchantStore;
import app.database.ProductImageInfo;
import app.dialogs.MerchantListFragment;
import app.model.StringTriple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Product pictures: fetched and downloaded for the catalogue rows, then shown in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ViewProductImageActivityTest {

    private static final String GREEN_BASKET = "7Weo1Qe8Zo2S";

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void productPicturesAreDownloadedShownAndPagedThrough() {
        assertTrue(Host.signIn(context, "+919806050001"));
        Host.merchants(context, GREEN_BASKET);
        ProductCatalogueActivity catalogue = Host.openCatalogue(GREEN_BASKET).get();
        // the Fruits category: Apple (two pictures) and Banana
        Host.row(catalogue.recyclerView, 0).performClick();
        // The spinner closing and the first shown item having an image name together mark the
        // category's products as loaded.
        Host.await(() -> !catalogue.progressDialog.isShowing() && catalogue.displayedItems.get(0).imageName != null);

        ProductImageInfo images = ProductImageInfo.getInstance(context);
        Host.await(() -> images.getImages("GB-P-APPLE").size() == 2);
        for (StringTriple image : images.getImages("GB-P-APPLE")) {
            // Each entry's file name is the triple's second element. Every picture is awaited here
            // before the row's drawable is checked.
            Host.await(() -> Host.downloaded(context, image.second));
        }
        // A BitmapDrawable shows that the row now displays the downloaded file rather than the
        // drawable it started with.
        Host.await(() -> ((ImageView) Host.row(catalogue.recyclerView, 0).findViewById(R.id.productimage)).getDrawable() instanceof BitmapDrawable);
        ImageView picture = Host.row(catalogue.recyclerView, 0).findViewById(R.id.productimage);

        picture.performClick();
        Intent viewer = shadowOf(catalogue).getNextStartedActivity();
        assertEquals("GB-P-APPLE", viewer.getStringExtra("token"));
        ViewProductImageActivity activity = Robolectric.buildActivity(ViewProductImageActivity.class, viewer).setup().get();
        // The viewer's title is the product name, and the pager and tab dots both count the two
        // pictures.
        assertEquals("Apple", activity.getTitle().toString());
        assertEquals(2, activity.pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabDots)).getTabCount());
        activity.findViewById(R.id.next).performClick();
        assertEquals(1, activity.pager.getCurrentItem());
        // A second next on the last page leaves the pager at index 1, so paging stops at the end
        // rather than wrapping to 0.
        activity.findViewById(R.id.next).performClick();
        assertEquals(1, activity.pager.getCurrentItem());
        activity.findViewById(R.id.prev).performClick();
        assertEquals(0, activity.pager.getCurrentItem());
    }

    @Test
    public void aShopsLogoInTheSearchListOpensTheViewer() {
        assertTrue(Host.signIn(context, "+919806050002"));
        Host.merchants(context, GREEN_BASKET);
        String logo = MerchantStore.getInstance(context).getMerchant(GREEN_BASKET).imageName;
        Host.await(() -> Host.downloaded(context, logo));
        HomeActivity home = Host.openHomeIn(context, "{\"city\":\"Pune\"}");
        MerchantListFragment results = Host.fragment(home, MerchantListFragment.class);
        // Two results are expected, and the first having a firm name marks the list as filled in.
        Host.await(() -> results.results.size() == 2 && results.results.get(0).firmName != null);
        // The order of the results is not fixed, so the row is picked by checking which result is
        // Green Basket.
        Host.row(results.resultList, results.results.get(0).firmId.equals(GREEN_BASKET) ? 0 : 1).findViewById(R.id.logo).performClick();

        ViewProductImageActivity activity = Robolectric.buildActivity(ViewProductImageActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Green Basket", activity.getTitle().toString());
        assertEquals(1, activity.pager.getAdapter().getCount());
        // With one page, the pager's first child is the ImageView, and it must already hold the
        // logo as a bitmap.
        assertTrue(((ImageView) activity.pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
    }
}
