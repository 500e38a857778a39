package app.callbacks;

import android.view.View;

import com.lorverex.momocart.activities.ProductCatalogueActivity;

/**
 * Responds to taps on a catalogue row; for row type 1 the category is handed to the activity.
 */
public class CatalogueRowClickListener implements View.OnClickListener {
    public final ProductCatalogueActivity.ProductAdapter owner;

    public final int rowType;

    public final String productToken;

    public final int categoryId;

    /**
     * The product token is read only in the type-2 branch and the category id only for type 1.
     */
    public CatalogueRowClickListener(ProductCatalogueActivity.ProductAdapter owner, int rowType, String productToken, int categoryId) {
        this.owner = owner;
        this.rowType = rowType;
        this.productToken = productToken;
        this.categoryId = categoryId;
    }

    @Override
    public void onClick(View v) {
        if (rowType == 2) {
            String urlToOpen = productToken;
        } else if (rowType == 1) {
            ProductCatalogueActivity activity = owner.activity;
            activity.selectedCategoryId = categoryId;
            activity.reloadCatalogue();
        }
    }
}
