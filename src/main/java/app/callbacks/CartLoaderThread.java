/*
 * Rebuilds the cart screen's list on a background thread. It reads every cart_info row, ordered by
 * catalogue token, into CartLine objects. It then walks them to fill activity.cartItems as one
 * flat list: a header with the merchant name and cart total when a catalogue starts, one item per
 * product, and a footer with pickup and delivery options after each catalogue. A catalogue whose
 * merchant is not in merchantStore gets no header or footer, but its products are still listed.
 * Last, it posts to the UI thread to switch between list and empty view, refresh the adapter and
 * recompute totals.
 */
package app.callbacks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.lorverex.momocart.activities.CartActivity;

import app.database.CartStore;
import app.model.CartItem;
import app.model.CartLine;
import app.model.DeliveryOptions;
import app.model.Merchant;
import app.model.ProductItem;
import app.model.StringTriple;
import app.util.AppUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the cart from the database into memory on a separate thread.
 */
public class CartLoaderThread extends Thread {
    public final CartActivity activity;
    public CartLoaderThread(CartActivity activity) {
        this.activity = activity;
    }

    public void run() {
        super.run();
        // Cleared first so a reload replaces the previous list instead of adding to it.
        activity.cartItems.clear();
        CartStore cartManager = this.activity.cartManager;
        Objects.requireNonNull(cartManager);
        ArrayList<CartLine> output = new ArrayList<>();
        SQLiteDatabase db = cartManager.database.getReadableDatabase();
        // Sorting by catalogue_token keeps each catalogue's rows next to each other, which the
        // grouping loop below relies on. Unsorted rows would give one catalogue several headers
        // and footers.
        Cursor cartCursor = db.query("cart_info", null, null, null, null, null, "catalogue_token");
        while (cartCursor.moveToNext()) {
            String productToken = cartCursor.getString(cartCursor.getColumnIndex("product_token"));
            String catalogueToken = cartCursor.getString(cartCursor.getColumnIndex("catalogue_token"));
            String productDetails = cartCursor.getString(cartCursor.getColumnIndex("product_details"));
            double qty = cartCursor.getDouble(cartCursor.getColumnIndex("quantity"));
            String currency =  cartCursor.getString(cartCursor.getColumnIndex("currency"));
            // hide_price is stored as 1 or 0; any other value reads as false.
            boolean hidePrice = cartCursor.getInt(cartCursor.getColumnIndex("hide_price")) == 1;
            double minOrderValue = cartCursor.getDouble(cartCursor.getColumnIndex("minimum_order_value"));
            output.add(new CartLine(catalogueToken, productToken, productDetails, qty, currency, hidePrice, minOrderValue));
        }
        cartCursor.close();
        // lastFirmToken is the catalogue now being built. lastLine is the latest row seen, and its
        // currency, price flag and minimum order go into that catalogue's footer.
        String lastFirmToken = null;
        CartLine lastLine = null;
        for (CartLine line : output) {
            String firmToken = line.catalogueToken;
            // Example: tokens A, A, B give header A, item, item, footer A, header B, item, and
            // footer B is added after the loop.
            if (!firmToken.equals(lastFirmToken)) {
                // Closes the previous catalogue before opening the new one. It is null on the
                // first row, so no footer comes before the first header.
                if (lastLine != null) {
                    Merchant firm = this.activity.merchantStore.getMerchant(lastLine.catalogueToken);
                    if (firm != null) {
                        String currency = lastLine.currency;
                        boolean hidePrice = lastLine.hidePrice;
                        double minOrderVal = lastLine.minOrderValue;
                        DeliveryOptions delivery = new DeliveryOptions(firm.deliveryOptions);
                        this.activity.cartItems.add(new CartItem(lastFirmToken, delivery.pickup, delivery.delivery, currency, hidePrice, minOrderVal));
                    }
                }
                Merchant firm = this.activity.merchantStore.getMerchant(firmToken);
                if (firm != null) {
                    String firmName = firm.getFirmName();
                    String currency = line.currency;
                    // The header total comes from CartStore for the whole catalogue, not from
                    // adding up the items built here.
                    double firmTotal = this.activity.cartManager.getCartTotal(firmToken);
                    boolean hidePrice = line.hidePrice;
                    this.activity.cartItems.add(new CartItem(firmToken, firmName, firmTotal, currency, hidePrice));
                }
            }
            lastFirmToken = firmToken;
            double qty = line.quantity;
            // The product token is reused as the image lookup key and passed to CartItem in the
            // unit slot.
            String unit = line.productToken;
            ProductItem product = null;
            try {
                String productDetails = line.productDetails;
                JSONObject productObj = new JSONObject(productDetails);
                product = new ProductItem(productObj);
            } catch (JSONException e) {
                if (AppUtils.debugEnabled) e.printStackTrace();
            }
            // A row whose stored details don't parse is left out; its group keeps its footer.
            if (product == null) {
                lastLine = line;
                continue;
            }
            String name = product.name;
            ArrayList<StringTriple> productImages = this.activity.productImageInfo.getImages(unit);
            String imageName = null;
            // The second value of the first matching triple is used; with no match, imageName
            // stays null.
            if (!productImages.isEmpty()) imageName = productImages.get(0).second;
            double unitTax = product.discountedPriceWithTax();
            double unitRate = product.priceWithTax();
            double unitDiscount = product.discountPercent();
            double unitDiscountAmt = product.discountAmount();
            // With the US locale and grouping off, '.' is the decimal separator whatever the
            // device locale, so "2.5" parses as 2.5.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setGroupingUsed(false);
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);
            JSONArray arrLocalTax = product.getTaxes();
            double localTax = 0;
            // localTax is the plain sum of each entry's value field. For example, values "5" and
            // "2.5" give 7.5. Any entry that throws while being read adds nothing.
            if (arrLocalTax != null) {
                for (int i = 0; i < arrLocalTax.length(); i++) {
                    try {
                        JSONObject tax = arrLocalTax.getJSONObject(i);
                        // An entry without an integer type throws here and is skipped before its
                        // value is added.
                        tax.getInt("type");
                        Number taxValue = numberFormat.parse(tax.getString("value"));
                        localTax += taxValue.doubleValue();
                    } catch (JSONException | ParseException e) {
                        if (AppUtils.debugEnabled) e.printStackTrace();
                    }
                }
            }
            String currency = line.currency;
            boolean hidePrice = line.hidePrice;
            double minOrderVal = line.minOrderValue;
            this.activity.cartItems.add(new CartItem(name, imageName, unitTax, unitRate, unitDiscount, unitDiscountAmt, qty, localTax, unit, firmToken, currency, hidePrice, minOrderVal));
            lastLine = line;
        }
        // Footer for the last catalogue, which the loop never closes itself; skipped when the cart
        // is empty.
        if (lastLine != null) {
            Merchant firm = this.activity.merchantStore.getMerchant(lastLine.catalogueToken);
            if (firm != null) {
                String currency = lastLine.currency;
                boolean hidePrice = lastLine.hidePrice;
                double minOrderVal = lastLine.minOrderValue;
                DeliveryOptions delivery = new DeliveryOptions(firm.deliveryOptions);
                this.activity.cartItems.add(new CartItem(lastFirmToken, delivery.pickup, delivery.delivery, currency, hidePrice, minOrderVal));
            }
        }
        // View visibility and adapter updates must run on the UI thread, so they are posted after
        // the list is built.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isEmpty = activity.cartItems.isEmpty();
                if (isEmpty) {
                    activity.cartList.setVisibility(View.GONE);
                    activity.emptyView.setVisibility(View.VISIBLE);
                } else {
                    activity.cartList.setVisibility(View.VISIBLE);
                    activity.emptyView.setVisibility(View.GONE);
                }
                activity.cartAdapter.notifyDataSetChanged();
                activity.updateTotals();
            }
        });
    }
}
