/*
 * Robolectric tests of ProductCatalogueActivity, reached the way the app reaches it. Each test
 * signs in, opens HomeActivity with a city, runs the queued start-up sync, waits for the
 * MerchantListFragment results, taps the GREEN_BASKET row and builds the catalogue from the intent
 * that tap started. The tests then drive categories, price and saving lines, search, cart
 * quantities, the contact and share buttons, the favourite menu item and a shop with no products.
 * Each test signs in with its own phone number, and Host's RecordingJobScheduler and
 * PostingResultReceiver shadows are installed for every test.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.database.CartStore;
import app.database.MerchantStore;
import app.dialogs.FavoritesFragment;
import app.dialogs.MerchantListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A shop's catalogue, opened from a search row as the app opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingJobScheduler.class, Host.PostingResultReceiver.class})
public class ProductCatalogueActivityTest {

    // Firm token of the shop that most tests open; both the chosen search row and the catalogue
    // intent's extra are checked against it.
    private static final String GREEN_BASKET = "7Weo1Qe8Zo2S";

    private Context context;
    // Set by greenBasketRow and read by open and by the favourite test, so greenBasketRow must run
    // first in any test that uses it.
    private HomeActivity home;
    private MerchantListFragment search;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** Signs in, searches Pune from the home screen (its start-up sync fills the categories) and returns Green Basket's row. */
    private View greenBasketRow(String phone) throws Exception {
        assertTrue(Host.signIn(context, phone));
        home = Host.openHomeIn(context, "{\"city\":\"Pune\"}");
        Host.runQueuedSync();
        search = Host.fragment(home, MerchantListFragment.class);
        // The code does not assume the order of the two results, so the row index is picked by
        // comparing the first result's firmId with GREEN_BASKET. Waiting for a non-null firmName
        // keeps the row from being read before its data is filled.
        Host.await(() -> search.results.size() == 2 && search.results.get(0).firmName != null);
        return Host.row(search.resultList, search.results.get(0).firmId.equals(GREEN_BASKET) ? 0 : 1);
    }

    private ProductCatalogueActivity open(View row) {
        row.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The row passes the shop's firm token as the "token" extra. The catalogue is built from
        // that same intent, so it receives exactly what the tap sent.
        assertEquals(GREEN_BASKET, intent.getStringExtra("token"));
        ProductCatalogueActivity catalogue = Robolectric.buildActivity(ProductCatalogueActivity.class, intent).setup().get();
        // The catalogue loads behind progressDialog, so rows are read only after it has closed.
        Host.await(() -> !catalogue.progressDialog.isShowing());
        return catalogue;
    }

    /** The user taps the first row's quantity field and types. */
    private static void type(ProductCatalogueActivity catalogue, String quantity) {
        EditText field = Host.row(catalogue.recyclerView, 0).findViewById(R.id.quantity);
        // The field is given focus first, as the user's tap would, before its text changes.
        Host.focus(catalogue, field);
        field.setText(quantity);
    }

    private static String breadcrumb(ProductCatalogueActivity catalogue) {
        return ((TextView) catalogue.findViewById(R.id.breadcrumb)).getText().toString();
    }

    @Test
    public void openingAShopShowsItsCategoriesProductsAndSearch() throws Exception {
        ProductCatalogueActivity catalogue = open(greenBasketRow("+919806020001"));
        assertEquals("Green Basket", ((TextView) catalogue.findViewById(R.id.toolbar_title)).getText().toString());
        // category names come from category_info, filled by the start-up sync
        assertEquals("Fruits (2)", Host.text(Host.row(catalogue.recyclerView, 0), R.id.category_name));
        assertEquals("Vegetables (2)", Host.text(Host.row(catalogue.recyclerView, 1), R.id.category_name));

        Host.row(catalogue.recyclerView, 0).performClick();
        Host.await(() -> !catalogue.progressDialog.isShowing());
        assertEquals("Fruits", breadcrumb(catalogue));
        View apple = Host.row(catalogue.recyclerView, 0);
        assertEquals("Apple", Host.text(apple, R.id.item_name));
        // A rate reads as currency, a two-decimal price and a unit, so 189 per kg shows as
        // INR189.00/kg.
        assertEquals("INR189.00/kg", Host.text(apple, R.id.final_rate));
        View banana = Host.row(catalogue.recyclerView, 1);
        assertEquals("INR54.00/dozen", Host.text(banana, R.id.final_rate));
        assertEquals("INR60.00", Host.text(banana, R.id.mrp_rate));
        // Worked saving: MRP 60.00 less the final rate 54.00 gives 6.00, and 6.00 / 60.00 gives
        // 10.00%. Both values are passed to txt_you_save as formatted strings.
        assertEquals(context.getString(R.string.txt_you_save, "INR", "6.00", "10.00%"), Host.text(banana, R.id.saved));

        // Back from a category returns to the category list, whose breadcrumb is empty.
        catalogue.onBackPressed();
        Host.await(() -> !catalogue.progressDialog.isShowing());
        assertEquals("", breadcrumb(catalogue));

        ((EditText) catalogue.findViewById(R.id.search)).setText("TOM");
        // At the top level only categories are listed, yet upper-case TOM finds Tomato, so the
        // filter ignores case and reaches products inside categories.
        assertEquals(1, catalogue.adapter.getItemCount());
        assertEquals("Tomato", Host.text(Host.row(catalogue.recyclerView, 0), R.id.item_name));
        ((EditText) catalogue.findViewById(R.id.search)).setText("");
        // Clearing the search brings back the two category rows and keeps the empty view hidden.
        assertEquals(2, catalogue.adapter.getItemCount());
        assertEquals(View.GONE, catalogue.emptyView.getVisibility());
    }

    @Test
    public void addPlusMinusAndTypedQuantityFollowTheCart() throws Exception {
        ProductCatalogueActivity catalogue = open(greenBasketRow("+919806020002"));
        CartStore cart = CartStore.getInstance(context);
        Host.row(catalogue.recyclerView, 0).performClick();
        Host.await(() -> !catalogue.progressDialog.isShowing());

        // Each cart change is polled on CartStore by product id rather than read straight after
        // the click.
        Host.row(catalogue.recyclerView, 0).findViewById(R.id.add_to_cart).performClick();
        Host.await(() -> cart.getQuantity("GB-P-APPLE") == 1);
        assertEquals("1", catalogue.cartBadge.getText().toString());
        Host.row(catalogue.recyclerView, 0).findViewById(R.id.plus).performClick();
        Host.await(() -> cart.getQuantity("GB-P-APPLE") == 2);
        Host.row(catalogue.recyclerView, 0).findViewById(R.id.minus).performClick();
        Host.await(() -> cart.getQuantity("GB-P-APPLE") == 1);

        // A typed quantity replaces the cart quantity rather than adding to it: from 1, typing 5
        // gives 5, and typing 1 brings it back to 1.
        type(catalogue, "5");
        Host.await(() -> cart.getQuantity("GB-P-APPLE") == 5);
        assertEquals("5", ((EditText) Host.row(catalogue.recyclerView, 0).findViewById(R.id.quantity)).getText().toString());
        type(catalogue, "1");
        Host.await(() -> cart.getQuantity("GB-P-APPLE") == 1);
        Host.row(catalogue.recyclerView, 0).findViewById(R.id.minus).performClick();
        // Minus at quantity 1 removes the item, so the badge drops to 0 and the row shows
        // add_to_cart again.
        Host.await(() -> catalogue.cartBadge.getText().toString().equals("0"));
        assertEquals(View.VISIBLE, Host.row(catalogue.recyclerView, 0).findViewById(R.id.add_to_cart).getVisibility());
    }

    @Test
    public void mapCallChatAndShareOpenTheirApps() throws Exception {
        View row = greenBasketRow("+919806020003");
        // The map button is on the search row, so it is checked on home before the catalogue
        // opens. The destination is the shop's latitude and longitude, passed as daddr.
        row.findViewById(R.id.map).performClick();
        assertEquals("http://maps.google.com/maps?daddr=18.5236,73.8478", shadowOf(home).getNextStartedActivity().getDataString());

        ProductCatalogueActivity catalogue = open(row);
        catalogue.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // call uses ACTION_DIAL, which fills in the dialer and does not place the call.
        assertEquals("tel:+919000000002", dial.getDataString());

        catalogue.findViewById(R.id.chat).performClick();
        // The chat link carries the same number without its leading plus sign.
        assertEquals("https://api.whatsapp.com/send?phone=919000000002", shadowOf(catalogue).getNextStartedActivity().getDataString());

        catalogue.findViewById(R.id.share).performClick();
        String shared = context.getString(R.string.txt_lbl_share_productlist, "https://www.shop.example/greenbasket");
        Intent chooser = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is wrapped in a chooser, and the same text is also put on the clipboard.
        assertEquals(shared, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shared, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theHeartInTheMenuMakesTheShopAFavourite() throws Exception {
        ProductCatalogueActivity catalogue = open(greenBasketRow("+919806020005"));
        shadowOf(catalogue).clickMenuItem(R.id.action_favorite);
        // The favourite flag is written to the local MerchantStore as soon as the menu item is
        // clicked, before any sync runs.
        assertTrue(MerchantStore.getInstance(context).getMerchant(GREEN_BASKET).favorite);
        assertEquals(shadowOf(context.getDrawable(R.drawable.heart)).getCreatedFromResId(),
                shadowOf(catalogue.favoriteItem.getIcon()).getCreatedFromResId());
        // The change is also queued as an ADD_FAVORITE sync action. Only after the queue runs does
        // FavoritesFragment on home list one merchant.
        assertTrue(Host.queuedSyncActions().contains("com.lorverex.momocart.services.action.ADD_FAVORITE"));
        Host.runQueuedSync();
        FavoritesFragment favourites = Host.fragment(home, FavoritesFragment.class);
        Host.await(() -> favourites.merchants.size() == 1);
    }

    @Test
    public void aShopWithoutProductsShowsTheEmptyView() {
        assertTrue(Host.signIn(context, "+919806020006"));
        // This shop has no products. Its catalogue is opened straight from an intent carrying its
        // token, with no search step.
        Host.merchants(context, "Zx1Cv2Bn3Mm4");
        Intent intent = new Intent(context, ProductCatalogueActivity.class).putExtra("token", "Zx1Cv2Bn3Mm4");
        ProductCatalogueActivity catalogue = Robolectric.buildActivity(ProductCatalogueActivity.class, intent).setup().get();
        Host.await(() -> !catalogue.progressDialog.isShowing());
        assertEquals(View.VISIBLE, catalogue.emptyView.getVisibility());
        assertEquals(View.GONE, catalogue.recyclerView.getVisibility());
    }
}
