/*
 * Adds one catalogue product to the local SQLite cart when its row is tapped. It looks up the
 * product in the activity's in-memory cart and turns that entry into a JSON details string. If a
 * cart_info row for this catalogue and product already exists, CartStore raises its quantity.
 * Otherwise a new row is inserted with quantity 1 and the catalogue's currency, price visibility
 * and minimum order value. Only a fresh insert calls notifyListeners here.
 */
package app.callbacks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import com.lorverex.momocart.activities.ProductCatalogueActivity;

import app.database.CartStore;
import app.model.Product;
import app.model.ProductItem;
import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responds to clicks on a product row of the catalogue. A click puts the product into the cart
 * through a {@link android.database.sqlite.SQLiteDatabase}.
 * @see ProductCatalogueActivity
 */
public class AddToCartListener implements View.OnClickListener {
    /**
     * Adapter that created this listener; its activity supplies the merchant, the in-memory cart,
     * the CartStore and the catalogue-wide price settings.
     */
    public final ProductCatalogueActivity.ProductAdapter owner;
    /**
     * The product to put into the cart.
     */
    public final Product item;

    public AddToCartListener(ProductCatalogueActivity.ProductAdapter owner, Product item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        ProductCatalogueActivity activity = owner.activity;
        String productToken;
        String catalogueToken;
        // Stays null when the product token is null or no cart entry matches it, and the row is
        // then stored with null details.
        String productDetails = null;
        productToken = item.productToken;
        catalogueToken = activity.merchant.token;
        if (productToken != null) {
            // Linear scan over the in-memory cart; the first entry with an equal token is used and
            // the loop stops.
            for (ProductItem cartItem : activity.cart.products) {
                if (productToken.equals(cartItem.productToken)) {
                    JSONObject productDetailsJson = new JSONObject();
                    try {
                        productDetailsJson.put("producttoken", cartItem.productToken);
                        productDetailsJson.put("qty", cartItem.packSize);
                        productDetailsJson.put("name", cartItem.name);
                        productDetailsJson.put("rate", cartItem.rate);
                        if (cartItem.discountJson != null) {
                            // discountJson and taxJson are kept as strings and parsed here so they
                            // nest as a real object and array instead of quoted text. A parse
                            // error jumps to the catch and leaves every later key unset.
                            JSONObject discount1 = new JSONObject(cartItem.discountJson);
                            productDetailsJson.put("discount1", discount1);
                        }
                        productDetailsJson.put("unit", cartItem.unit);
                        if (cartItem.taxJson != null) {
                            JSONArray tax = new JSONArray(cartItem.taxJson);
                            productDetailsJson.put("tax", tax);
                        }
                        productDetailsJson.put("item_desc", cartItem.description);
                        if (cartItem.service) {
                            productDetailsJson.put("is_service", true);
                        }
                        if (cartItem.batchNumber != null) {
                            productDetailsJson.put("batchnumber", cartItem.batchNumber);
                        }
                        if (cartItem.expiry != null) {
                            productDetailsJson.put("expiry", cartItem.expiry);
                        }
                        // categoryid is written last, so any JSONException above also leaves it
                        // out.
                        productDetailsJson.put("categoryid", cartItem.categoryId);
                    } catch (JSONException e) {
                        if (AppUtils.debugEnabled) e.printStackTrace();
                    }
                    // Runs even after a JSONException, so a partly filled object can be saved as
                    // the details.
                    productDetails = productDetailsJson.toString();
                    break;
                }
            }
        }
        CartStore cartManager = activity.cartStore;
        String currency = activity.currencySymbol;
        boolean hideAllPrices = activity.hidePrices;
        double minOrderValue = activity.minOrderAmount;

        // cv is built before the lookup but only used by the insert branch.
        SQLiteDatabase db = cartManager.database.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("catalogue_token", catalogueToken);
        cv.put("product_token", productToken);
        cv.put("product_details", productDetails);
        cv.put("quantity", 1.0);
        cv.put("currency", currency);
        // ContentValues binds the boolean as 1 or 0, which CartLoaderThread reads back with
        // getInt(...) == 1.
        cv.put("hide_price", hideAllPrices);
        cv.put("minimum_order_value", minOrderValue);
        // A catalogue token and product token pair identifies one cart row. An existing row gets
        // its quantity raised instead of a duplicate insert.
        Cursor cartCursor = db.query("cart_info", null, "catalogue_token = ? AND product_token = ?", new String[] {catalogueToken, productToken}, null, null, null);
        if (cartCursor.moveToNext()) {
            if (AppUtils.debugEnabled) Log.d("CartInfo", "product already exist in cart");
            cartManager.incrementQuantity(catalogueToken, productToken);
        } else {
            // insert returns -1 on failure, hence the >= 0 test; listeners are told of the new row
            // with code 1 and both tokens.
            long nRow = db.insert("cart_info", "null", cv);
            if (nRow >= 0) {
                if (AppUtils.debugEnabled) Log.d("CartInfo", "product inserted in cart");
                cartManager.notifyListeners(1, productToken, catalogueToken);
            } else {
                Log.e("CartInfo", "Unable to add product in cart");
            }
        }
        cartCursor.close();
    }
}
