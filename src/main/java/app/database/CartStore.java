/*
 * Keeps the shopping cart in the cart_info table, one row per pair of catalogue token and product
 * token, and tells registered listeners after each change. The quantity setters and removeProduct
 * write through the shared DatabaseHelper, then call notifyListeners with an event code.
 * notifyListeners builds a CartEventTask for each listener and either posts it to that listener's
 * Handler or runs it at once. Reads return a stored quantity or a total derived from the product
 * JSON kept in each row. The listener list is plain shared state with no locking.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ProductItem;
import app.util.AppUtils;

public class CartStore {

    public DatabaseHelper database;
    public static CartStore instance;

    /**
     * Each entry pairs a listener with the Handler given at registration. A listener appears at
     * most once, because addListener checks identity first.
     */
    public ArrayList<CartListenerEntry> listeners=new ArrayList<>();

    /**
     * Callbacks receive the tokens of the changed row, and each method answers to one event code
     * in notifyListeners.
     */
    public interface CartListener {

        void onCartUpdated(String productToken, String catalogueToken);
        void onQuantityChanged(String productToken, String catalogueToken);
        void onProductDeleted(String productToken, String catalogueToken);
        void onCartCleared(String catalogueToken);
    }

    public CartStore(Context context) {
        this.database=DatabaseHelper.getInstance(context);
    }

    /**
     * Creates the one instance lazily on first use and keeps the application context, so later
     * calls ignore the context passed in.
     */
    public static CartStore getInstance(Context context) {
        if (instance == null) {
            instance = new CartStore(context.getApplicationContext());
        }
        return instance;
    }

    public void setQuantity(String catalogueToken, String productToken, double quantity) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The double is joined into the statement text as Java prints it, so 3 becomes 3.0, and
        // only the tokens are bound as arguments. Listeners are notified even when no row matched.
        db.execSQL("UPDATE cart_info SET quantity = "+quantity+" WHERE product_token = ? AND catalogue_token = ?",
                new String[]{productToken, catalogueToken});
        // Notify
        notifyListeners(2, productToken, catalogueToken);
    }

    public void incrementQuantity(String catalogueToken, String productToken) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.execSQL("UPDATE cart_info SET quantity = quantity + 1 WHERE product_token = ? AND catalogue_token = ?",
                new String[]{productToken, catalogueToken});

        // Notify
        notifyListeners(2, productToken, catalogueToken);
    }

    public void decrementQuantity(String catalogueToken, String productToken) {
        SQLiteDatabase db = database.getWritableDatabase();
        // No lower bound is applied: a quantity of 1 goes to 0 and then to -1, and the row stays
        // until removeProduct deletes it.
        db.execSQL("UPDATE cart_info SET quantity = quantity - 1 WHERE product_token = ? AND catalogue_token = ?",
                new String[]{productToken, catalogueToken});

        // Notify
        notifyListeners(2, productToken, catalogueToken);
    }

    public double getQuantity(String productToken) {
        double quantity = 0.0;
        SQLiteDatabase db = database.getReadableDatabase();
        // Matches on product token alone, so when the same product sits in two catalogues this
        // returns whichever row the cursor yields first. getQuantityForCatalogue narrows the match
        // by catalogue. No matching row gives 0.0.
        Cursor cursor = db.query("cart_info", new String[]{"quantity"}, "product_token = ?", new String[]{productToken}, null, null, null);
        if (cursor.moveToNext()) {
            quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
        }
        cursor.close();
        return quantity;
    }

    public double getQuantityForCatalogue(String catalogueToken, String productToken) {
        double quantity = 0.0;
        SQLiteDatabase db = database.getReadableDatabase();
        // Returns 0.0 when the product is not in that catalogue's cart, so a caller cannot tell an
        // absent row from a stored quantity of zero.
        Cursor cursor = db.query("cart_info", new String[]{"quantity"}, "catalogue_token = ? AND product_token = ?", new String[]{catalogueToken, productToken}, null, null, null);
        if (cursor.moveToNext()) {
            quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
        }
        cursor.close();
        return quantity;
    }

    /**
     * Sums discountedPriceWithTax() times quantity over the catalogue's rows. For example, 10.5 with a quantity
     * of 3 adds 31.5. A row whose product_details fails to parse adds nothing.
     */
    public double getCartTotal(String catalogueToken) {
        double total = 0;
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query("cart_info", null, "catalogue_token = ?", new String[]{catalogueToken}, null, null, null);
        while (cursor.moveToNext()) {
            String productDetails = cursor.getString(cursor.getColumnIndex("product_details"));
            double quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
            try {
                ProductItem productItem = new ProductItem(new JSONObject(productDetails));
                total += productItem.discountedPriceWithTax() * quantity;
            } catch (JSONException e) {
            	if(AppUtils.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
        return total;
    }

    public void removeProduct(String catalogueToken, String productToken) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Listeners hear code 3 only when at least one row was deleted. Deleting a product that is
        // not in the cart only logs an error.
        if (db.delete("cart_info", "catalogue_token = ? AND product_token = ?", new String[]{catalogueToken, productToken}) > 0) {

            if(AppUtils.debugEnabled) {
                Log.e("CartInfo", "deleted cart product");
            }

            // Notify
            notifyListeners(3, productToken, catalogueToken);
        } else {
            Log.e("CartInfo", "Unable to delete the product from cart");
        }
    }

    // event codes: 1 onCartUpdated, 2 onQuantityChanged, 3 onProductDeleted, 4 onCartCleared
    public final void notifyListeners(int action, String productToken, String catalogueToken) {
        // Without a handler, delivery is synchronous on the caller's thread. Unknown codes are
        // ignored.
        for (CartListenerEntry entry : listeners) {
            if (entry.listener != null) {
            	if(AppUtils.debugEnabled) {
                    Log.i("CartInfo", "Notifying client " + entry.listener.toString() + " for " + action);
                }
                // Posting defers the callback to that Handler's thread, so this loop returns
                // before the listener runs.
                if (entry.handler != null) {
                    entry.handler.post(new CartEventTask(action, productToken, catalogueToken, entry.listener));
                } else {
                    // The same dispatch as a posted callback, run here and now.
                    new CartEventTask(action, productToken, catalogueToken, entry.listener).run();
                }
            }
        }
    }

    public void addListener(CartListener cartListener, Handler handler) {
        boolean isContain = false;
        for (CartListenerEntry entry : listeners) {
            // Compares by identity. A second add of the same listener is ignored and keeps the
            // Handler from the first add.
            if (entry.listener == cartListener) {
                isContain = true;
                break;
            }
        }
        if (!isContain) {
            listeners.add(new CartListenerEntry(cartListener, handler));
        }
    }

    public void removeListener(CartListener cartListener) {
        Iterator<CartListenerEntry> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            CartListenerEntry entry = iterator.next();
            // Removes every entry for that listener, and does nothing when it was never added.
            if (entry.listener == cartListener) {
                iterator.remove();
            }
        }
    }

    /**
     * Binds a listener to the Handler its callbacks are posted to. A null handler means callbacks
     * run on the notifying thread.
     */
    public static class CartListenerEntry {
        public CartListener listener;
        public Handler handler;

        public CartListenerEntry(CartListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    /**
     * Holds one event for one listener, so it can be posted to a Handler as a Runnable or run
     * directly.
     */
    public static class CartEventTask implements Runnable {
        public CartListener listener;
        public String productToken, catalogueToken;
        public int action;

        public CartEventTask(int action, String productToken, String catalogueToken, CartListener listener) {
            this.action = action;
            this.productToken = productToken;
            this.catalogueToken = catalogueToken;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (action == 1) {
                listener.onCartUpdated(productToken, catalogueToken);
            } else if (action == 2) {
                listener.onQuantityChanged(productToken, catalogueToken);
            } else if (action == 3) {
                listener.onProductDeleted(productToken, catalogueToken);
            } else if (action == 4) {
                // onCartCleared receives only the catalogue token; the product token stored in the
                // task is not passed on.
                listener.onCartCleared(catalogueToken);
            }
        }

    }

}
