/*
 * Click handler for a product row's decrement control. At click time it reads the current merchant
 * token through the adapter's activity and asks that activity's cart store to lower this product's
 * quantity.
 */
package app.callbacks;

import android.view.View;

import app.model.Product;

import com.lorverex.momocart.activities.ProductCatalogueActivity;

public class ProductDecrementClickListener implements View.OnClickListener {

    public final ProductCatalogueActivity.ProductAdapter owner;
    public final Product product;

    public ProductDecrementClickListener(final ProductCatalogueActivity.ProductAdapter owner,
                                           final Product product) {
        this.owner = owner;
        this.product = product;
    }

    @Override
    public void onClick(final View view) {
        final String productToken = product.productToken;
        // The merchant is looked up on every click, not stored at bind time, so the listener
        // follows the activity's current merchant.
        final ProductCatalogueActivity activity = owner.activity;
        final String catalogueToken = activity.merchant.token;
        // Decrements the quantity for the same catalogue and product pair that
        // ProductIncrementClickListener increments.
        activity.cartStore.decrementQuantity(catalogueToken, productToken);
    }
}
