/*
 * Tests CartActivity under Robolectric against shop data that Host seeds. Host registers shops and
 * adds products, the activity is built, and Host.awaitCartLoaded waits for its rows before the
 * test reads cartItems and the rows bound in cartList. For each shop, cartItems holds a header,
 * its product rows (kind 1) and a footer (kind 3) in one flat list. Positions therefore shift when
 * a row goes, so rows are fetched again after every change. The second test opens the cart from
 * HomeActivity for a result, walks PlaceOrderDialog through each refusal and one successful
 * placement, then hands the result back to the home screen.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.database.CartStore;
import app.database.OrdersInfo;
import app.database.ProductImageInfo;
import app.dialogs.PlaceOrderDialog;
import app.model.CartItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The cart (job 1) and placing its orders through PlaceOrderDialog (job 2), against the stand-in's shops. */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {
    /**
     * Catalogue tokens of the shops used. INDIRANAGAR_BAKES is the shop whose product rows hide
     * their prices, as the first test checks.
     */
    private static final String GREEN_BASKET = "7Weo1Qe8Zo2S", SHIVAJI_BAKERY = "Pk3Lm9Qa2Xs7", INDIRANAGAR_BAKES = "Qw8Er5Ty3Ui6";

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Host.reset runs before every test so that each test starts from Host's initial state
        // instead of inheriting sign-ins, carts or orders from an earlier test.
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the position in cartItems of the first product row (kind 1) with this name. Header
     * and footer rows are skipped.
     */
    private static int productRow(CartActivity cart, String name) {
        for (int i = 0; i < cart.cartItems.size(); i++) {
            CartItem item = cart.cartItems.get(i);
            if (item.kind == 1 && name.equals(item.name)) {
                return i;
            }
        }
        // A missing product fails the test at once, with the name as the message, instead of
        // returning a position that would bind the wrong row.
        throw new AssertionError(name);
    }

    @Test
    public void cartShowsEachShopsRowsAndChangesQuantities() {
        assertTrue(Host.signIn(context, "+919870100001"));
        CartActivity emptyCart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // With nothing in the cart, the empty view is awaited because the cart loads its rows
        // asynchronously.
        Host.await(() -> emptyCart.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, emptyCart.cartList.getVisibility());

        Host.merchants(context, GREEN_BASKET, SHIVAJI_BAKERY);
        Host.addToCart(GREEN_BASKET, "Apple", "Banana");
        Host.addToCart(SHIVAJI_BAKERY, "Brown Bread");
        // the fruit category of the catalogue shows the apple, whose picture is then downloaded
        ProductCatalogueActivity catalogue = Host.openCatalogue(GREEN_BASKET).get();
        for (int i = 0; i < catalogue.displayedItems.size(); i++) {
            if (catalogue.displayedItems.get(i).type == 1 && catalogue.displayedItems.get(i).categoryId == 1) {
                Host.row(catalogue.recyclerView, i).performClick();
                break;
            }
        }
        // Both conditions are needed: an image record for the product, and its second field
        // reported as downloaded by Host.
        Host.await(() -> !ProductImageInfo.getInstance(context).getImages("GB-P-APPLE").isEmpty()
                && Host.downloaded(context, ProductImageInfo.getInstance(context).getImages("GB-P-APPLE").get(0).second));
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        Host.awaitCartLoaded();
        // The 7 rows are Green Basket's header, apple, banana and footer (positions 0 to 3), then
        // the bakery's header, bread and footer (positions 4 to 6).
        assertEquals(7, cart.cartItems.size());

        // header, products and footer of each shop
        assertEquals("Green Basket", Host.text(Host.row(cart.cartList, 0), R.id.firmname));
        // The header total is the sum of its product rows: apple 189.00 plus banana 54.00 gives
        // 243.00.
        assertEquals("INR243.00", Host.text(Host.row(cart.cartList, 0), R.id.total_order_value));
        View banana = Host.row(cart.cartList, productRow(cart, "Banana"));
        assertEquals("INR 54.00", Host.text(banana, R.id.final_rate));
        assertEquals("INR 60.00", Host.text(banana, R.id.mrp_rate));
        // Banana: 60.00 list price less 54.00 final price is a 6.00 saving, which is 10.00 percent
        // of 60.00.
        assertEquals(context.getString(R.string.txt_savings, "INR", "6.00", "10.00"), Host.text(banana, R.id.savings));
        assertEquals(3, cart.cartItems.get(3).kind);
        assertEquals("Shivaji Bakery", Host.text(Host.row(cart.cartList, 4), R.id.firmname));
        // the bakery offers pickup only, so pickup is chosen for it
        assertEquals(1, cart.cartItems.get(6).selectedIndex);
        assertEquals("3", ((TextView) cart.findViewById(R.id.total_products)).getText().toString());
        assertEquals("2", ((TextView) cart.findViewById(R.id.total_orders)).getText().toString());
        // Only the banana is discounted, so the cart's total savings equal its 6.00.
        assertEquals("INR6.00", ((TextView) cart.findViewById(R.id.total_savings)).getText().toString());
        assertEquals("INR5.00", ((TextView) cart.findViewById(R.id.total_tax)).getText().toString());
        // Green Basket's 243.00 leaves 45.00 of this 288.00 total for the bakery's order. The same
        // 45.00 reappears in the 612.00 checked later.
        assertEquals("INR288.00", ((TextView) cart.findViewById(R.id.total_value)).getText().toString());

        // the apple's picture opens the product's images
        View apple = Host.row(cart.cartList, productRow(cart, "Apple"));
        assertEquals("INR 189.00", Host.text(apple, R.id.final_rate));
        apple.findViewById(R.id.product_image).performClick();
        // The picture click starts ViewProductImageActivity, passing the product token (not the
        // shop's) as the "token" extra.
        Intent pictures = shadowOf(cart).getNextStartedActivity();
        assertEquals(ViewProductImageActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals("GB-P-APPLE", pictures.getStringExtra("token"));

        CartStore store = CartStore.getInstance(context);
        apple.findViewById(R.id.plus).performClick();
        // Quantity changes are polled through CartStore rather than asserted at once, because the
        // store is not updated synchronously by the click.
        Host.await(() -> store.getQuantityForCatalogue(GREEN_BASKET, "GB-P-APPLE") == 2);
        // The apple row is fetched again because the quantity change rebinds the list, and the old
        // View may no longer show the apple.
        apple = Host.row(cart.cartList, productRow(cart, "Apple"));
        assertEquals("2", Host.text(apple, R.id.quantity));
        apple.findViewById(R.id.minus).performClick();
        Host.await(() -> store.getQuantityForCatalogue(GREEN_BASKET, "GB-P-APPLE") == 1);

        EditText quantity = Host.row(cart.cartList, productRow(cart, "Apple")).findViewById(R.id.quantity);
        // The field is focused before typing so that the change is handled as a user edit of the
        // quantity.
        Host.focus(cart, quantity);
        quantity.setText("3");
        Host.await(() -> store.getQuantityForCatalogue(GREEN_BASKET, "GB-P-APPLE") == 3);

        Host.row(cart.cartList, productRow(cart, "Banana")).findViewById(R.id.remove).performClick();
        // Removing the banana drops exactly one row, from 7 to 6. Green Basket's footer moves from
        // position 3 to 2.
        Host.await(() -> cart.cartItems.size() == 6);
        assertEquals("2", ((TextView) cart.findViewById(R.id.total_products)).getText().toString());
        // Apple at quantity 3 is 3 × 189.00 = 567.00, plus the bakery's 45.00, giving 612.00.
        assertEquals("INR612.00", ((TextView) cart.findViewById(R.id.total_value)).getText().toString());
        // Green Basket's footer, moved up by the removal, marks the option tapped on it
        Host.row(cart.cartList, 2).findViewById(R.id.delivery).performClick();
        // Index 2 of getCompoundDrawables is the right-hand drawable, which marks the chosen
        // option.
        assertNotNull(((TextView) Host.row(cart.cartList, 2).findViewById(R.id.delivery)).getCompoundDrawables()[2]);

        // a row of a shop that hides its prices, reused for a priced product, shows that product's prices
        Host.merchants(context, INDIRANAGAR_BAKES);
        Host.addToCart(INDIRANAGAR_BAKES, "Sourdough Bread");
        // a stored row whose details don't parse is left out, and the rest still loads
        ContentValues broken = new ContentValues();
        broken.put("catalogue_token", INDIRANAGAR_BAKES);
        broken.put("product_token", "IB-P-BROKEN");
        broken.put("product_details", "{");
        broken.put("quantity", 1);
        // The row is written straight into the cart_info table, bypassing CartStore's methods, so
        // that product_details can hold text that is not valid JSON.
        store.database.getWritableDatabase().insert("cart_info", null, broken);
        CartActivity mixed = Robolectric.buildActivity(CartActivity.class).setup().get();
        Host.awaitCartLoaded();
        // 9 rows are the 6 before plus Indiranagar Bakes' header, sourdough and footer. The broken
        // row is dropped; had it loaded, there would be 10.
        assertEquals(9, mixed.cartItems.size());
        RecyclerView.ViewHolder reused = mixed.cartList.getChildViewHolder(Host.row(mixed.cartList, productRow(mixed, "Sourdough Bread")));
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.final_rate).getVisibility());
        // The holder of a hidden-price row is bound again at the apple's position. Binding must
        // set the price views visible again, not only hide them, or the reused view would keep
        // them gone.
        mixed.cartAdapter.onBindViewHolder(reused, productRow(mixed, "Apple"));
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.final_rate).getVisibility());
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.savings).getVisibility());
    }

    @Test
    public void placesOneOrderPerShopAfterItsChecksAndHomeShowsOrders() {
        assertTrue(Host.signIn(context, "+919870100002"));
        Host.merchants(context, GREEN_BASKET, SHIVAJI_BAKERY);
        Host.addToCart(GREEN_BASKET, "Tomato");
        Host.addToCart(SHIVAJI_BAKERY, "Pav Bun");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_cart);
        ShadowActivity.IntentForResult cartIntent = shadowOf(home).getNextStartedActivityForResult();
        // The home screen opens the cart for a result with request code 1001. The intent is reused
        // to build the cart and, at the end, to deliver its result.
        assertEquals(1001, cartIntent.requestCode);
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class, cartIntent.intent).setup();
        CartActivity cart = controller.get();
        Host.awaitCartLoaded();
        // Two shops with one product each: header, product and footer for each, 6 rows in all.
        assertEquals(6, cart.cartItems.size());

        // Green Basket offers pickup and delivery: one must be chosen
        cart.findViewById(R.id.place_order).performClick();
        assertEquals(context.getString(R.string.txt_no_delivery_option_err, "Green Basket"), ShadowToast.getTextOfLatestToast());
        Host.row(cart.cartList, 2).findViewById(R.id.delivery).performClick();
        // Tapping delivery on Green Basket's footer (position 2) sets its selectedIndex to 2. The
        // pickup-only bakery in the first test had 1.
        assertEquals(2, cart.cartItems.get(2).selectedIndex);

        PlaceOrderDialog dialog = openDialog(cart);
        // no address yet: nothing is placed
        dialog.getDialog().findViewById(R.id.btn_place).performClick();
        // Placing without an address leaves the dialog attached rather than dismissing it.
        assertTrue(dialog.isAdded());
        // the new-address tile opens the address form; a single address is then selected
        dialog.addressFrame.getChildAt(dialog.addressFrame.getChildCount() - 1).performClick();
        Intent addIntent = shadowOf(cart).getNextStartedActivity();
        AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class, addIntent).setup().get();
        ((EditText) form.findViewById(R.id.tiet_address_name)).setText("Home");
        ((EditText) form.findViewById(R.id.tiet_addr1)).setText("1 Main Street");
        ((EditText) form.findViewById(R.id.tiet_city)).setText("Pune");
        ((EditText) form.findViewById(R.id.tiet_state)).setText("Maharashtra");
        ((EditText) form.findViewById(R.id.tiet_pincode)).setText("411004");
        ((EditText) form.findViewById(R.id.tiet_contact)).setText("+919870100002");
        form.findViewById(R.id.btn_save).performClick();
        // Pausing and resuming the cart is what lets the open dialog pick up the address just
        // saved by the form, as addressSelected then shows.
        controller.pause().resume();
        assertTrue(dialog.addressSelected);

        // 40.00 of tomatoes is below Green Basket's minimum order value
        dialog.getDialog().findViewById(R.id.btn_place).performClick();
        assertEquals(context.getString(R.string.txt_merchant_minimum_order_value_err, "INR", "200.00"), ShadowToast.getTextOfLatestToast());
        assertTrue(OrdersInfo.getInstance(context).getAllOrders().isEmpty());

        EditText quantity = Host.row(cart.cartList, 1).findViewById(R.id.quantity);
        Host.focus(cart, quantity);
        // At quantity 5 the tomatoes come to 5 × 40.00 = 200.00, exactly the minimum, so a total
        // equal to the minimum is accepted.
        quantity.setText("5");
        Host.await(() -> CartStore.getInstance(context).getCartTotal(GREEN_BASKET) == 200);

        // notes too long for an order
        dialog = openDialog(cart);
        ((EditText) dialog.getDialog().findViewById(R.id.order_notes)).setText(new String(new char[9000]).replace('\0', 'x'));
        dialog.getDialog().findViewById(R.id.btn_place).performClick();
        assertEquals(context.getString(R.string.txt_order_details_length_err), ShadowToast.getTextOfLatestToast());
        assertTrue(OrdersInfo.getInstance(context).getAllOrders().isEmpty());

        // offline, nothing is sent and the progress dialog goes
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved first and restored afterwards so that the final placement
        // below runs online.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openDialog(cart).getDialog().findViewById(R.id.btn_place).performClick();
        assertEquals(context.getString(R.string.txt_network_err_1), ShadowToast.getTextOfLatestToast());
        // The cart's progress dialog must be dismissed on the offline path, not left open.
        assertFalse(cart.progressDialog.isShowing());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        dialog = openDialog(cart);
        ((EditText) dialog.getDialog().findViewById(R.id.order_notes)).setText("Ring twice");
        dialog.getDialog().findViewById(R.id.btn_place).performClick();
        // A successful placement finishes the cart. That ends the wait, and one order per shop is
        // stored.
        Host.await(cart::isFinishing);
        assertEquals(2, OrdersInfo.getInstance(context).getAllOrders().size());
        assertTrue(CartStore.getInstance(context).getCartTotal(GREEN_BASKET) == 0);

        // The cart's own result code and intent are passed back to the home screen, which then
        // shows its third tab (index 2).
        shadowOf(home).receiveResult(cartIntent.intent, shadowOf(cart).getResultCode(), shadowOf(cart).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
        assertEquals(2, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
    }

    /**
     * Clicks place order, then idles the main looper so that the dialog's fragment transaction is
     * committed before it is looked up by its "order_place" tag.
     */
    private static PlaceOrderDialog openDialog(CartActivity cart) {
        cart.findViewById(R.id.place_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlaceOrderDialog dialog = (PlaceOrderDialog) cart.getSupportFragmentManager().findFragmentByTag("order_place");
        assertNotNull(dialog);
        // Checking isRemoving makes sure the fragment found is a live dialog, not one from an
        // earlier click that is being dismissed.
        assertFalse(dialog.isRemoving());
        return dialog;
    }
}
