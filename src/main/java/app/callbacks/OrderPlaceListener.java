/*
 * Handles the result of placing one order built from a cart. On success it deletes every cart row
 * for that order's catalogue and notifies the cart store's listeners. If the order is the last
 * entry of the list it came from, it also shows a success toast, dismisses progress, returns
 * RESULT_OK with a "result" flag and finishes the cart screen. On failure it shows the error code
 * in a toast.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import app.cart.PlaceOrderTask;
import app.database.CartStore;
import app.model.OrderRequest;
import app.util.AppUtils;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.CartActivity;

import java.util.ArrayList;

public class OrderPlaceListener implements PlaceOrderTask.PlaceOrderListener {

    public final CartActivity cartActivity;
    /**
     * Holds all order requests placed together; reaching the last element is what closes the
     * screen.
     */
    public final ArrayList cartEntries;
    public final OrderRequest cartEntry;

    public OrderPlaceListener(final CartActivity cartActivity, final OrderRequest cartEntry, final ArrayList cartEntries) {
        this.cartActivity = cartActivity;
        this.cartEntry = cartEntry;
        this.cartEntries = cartEntries;
    }

    @Override
    public void onResult(final boolean result, final int errorCode) {
        if (result) {
            final CartStore cartStore = cartActivity.cartManager;
            final String catalogueToken = cartEntry.catalogueToken;

            // Deleting all rows related to the catalogue
            final SQLiteDatabase database = cartStore.database.getWritableDatabase();
            // Rows are matched on catalogue_token. If no row is deleted,
            // an error is logged and listeners are not notified.
            if (database.delete("cart_info", "catalogue_token = ?", new String[] { catalogueToken }) > 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("CartInfo", "Deleted all cart items");
                }
                cartStore.notifyListeners(4, null, catalogueToken);
            } else {
                Log.e("CartInfo", "Unable to delete all cart items");
            }

            // indexOf compares with equals and returns the first match. With three entries, only
            // the callback whose request sits at index 2 finishes the screen, and only if no equal
            // request appears earlier in the list.
            if (cartEntries.indexOf(cartEntry) == (cartEntries.size() - 1)) {
                Toast.makeText(cartActivity, cartActivity.getString(R.string.txt_order_place_success),
                        Toast.LENGTH_SHORT).show();
                cartActivity.dismissProgress();
                final Intent intent = new Intent();
                intent.putExtra("result", true);
                cartActivity.setResult(Activity.RESULT_OK, intent);
                cartActivity.finish();
            }
        } else
            Toast.makeText(cartActivity, cartActivity.getString(R.string.txt_order_place_err_1, errorCode),
                    Toast.LENGTH_SHORT).show();
    }
}
