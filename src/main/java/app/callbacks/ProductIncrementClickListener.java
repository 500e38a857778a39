/*
 * Click handler for a product row's increment control. It pairs the activity's current merchant
 * token with the bound product's token and asks the activity's cart store to raise that quantity.
 */
package app.callbacks;

import android.view.View;

import app.model.Product;

import com.lorverex.momocart.activities.ProductCatalogueActivity;

public class ProductIncrementClickListener implements View.OnClickListener {

    public final ProductCatalogueActivity.ProductAdapter owner;
    public final Product product;

    public ProductIncrementClickListener(final ProductCatalogueActivity.ProductAdapter owner,
                                         final Product product) {
        this.owner = owner;
        this.product = product;
    }

    @Override
    public void onClick(final View view) {
        // The activity and its merchant are looked up at click time, not when the row is bound.
        final ProductCatalogueActivity activity = owner.activity;
        final String catalogueToken = activity.merchant.token;
        final String productToken = product.productToken;
        // The quantity is keyed by the pair of catalogue token and product token.
        activity.cartStore.incrementQuantity(catalogueToken, productToken);
    }
}
