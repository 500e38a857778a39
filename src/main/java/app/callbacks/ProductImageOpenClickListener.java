/*
 * Opens the full-image viewer for one product when its image is clicked, passing the product's
 * token and name as extras and launching from the adapter's activity.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import com.lorverex.momocart.activities.ProductCatalogueActivity;
import com.lorverex.momocart.activities.ViewProductImageActivity;

public class ProductImageOpenClickListener implements View.OnClickListener {

    public final ProductCatalogueActivity.ProductAdapter owner;
    public final String token;
    public final String name;

    public ProductImageOpenClickListener(final ProductCatalogueActivity.ProductAdapter owner, final String token,
                                         final String name) {
        this.owner = owner;
        this.token = token;
        this.name = name;
    }

    @Override
    public void onClick(final View view) {
        final ProductCatalogueActivity activity = owner.activity;

        final Intent intent = new Intent(activity, ViewProductImageActivity.class);
        // If a viewer is already running, it is brought to the front and receives this intent
        // instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("token", token);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }
}
