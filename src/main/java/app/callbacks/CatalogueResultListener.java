/*
 * Receives the outcome of a product list fetch for the catalogue screen. It closes the screen's
 * progress dialog and copies the list's currency, price visibility and minimum order value onto
 * the activity. It then either redraws the catalogue or shows an error toast.
 */
package app.callbacks;

import android.widget.Toast;

import app.cart.ProductListFetcher;
import app.model.ProductList;

import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.ProductCatalogueActivity;

public class CatalogueResultListener implements ProductListFetcher.ProductListListener {

    public final ProductCatalogueActivity activity;

    public CatalogueResultListener(final ProductCatalogueActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final boolean result, final int errorCode, final ProductList cart) {
        if (activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
        // A failed fetch or a null list only shows the numeric error code in a toast, and none of
        // the activity's fields are changed.
        if (result && cart != null) {
            activity.cart = cart;
            // A null currency is stored as an empty symbol, so the activity never receives null
            // here.
            activity.currencySymbol = cart.currency != null ? cart.currency : "";
            activity.hidePrices = cart.hidePrice;
            activity.minOrderAmount = cart.minOrderValue;
            // Products are shown only for a successful reply. Otherwise its error is shown in a toast.
            if (cart.success)
                activity.reloadCatalogue();
            else
                Toast.makeText(activity, cart.error, Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(activity, activity.getString(R.string.txt_catalogue_err_1, errorCode),
                    Toast.LENGTH_SHORT).show();
    }
}
