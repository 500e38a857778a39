package app.callbacks;

import android.view.View;

import com.lorverex.momocart.activities.ProductCatalogueActivity;

/**
 * Reagiert auf Klicks in einer Katalogzeile; bei Aktion 1 wird die Position an die Aktivität übergeben.
 */
public class CatalogueRowClickListener implements View.OnClickListener {
    public final ProductCatalogueActivity.ProductAdapter owner;

    public final int action;

    public final String token;

    public final int value;

    /**
     * The token is read only in the action-2 branch and the value only for action 1.
     */
    public CatalogueRowClickListener(ProductCatalogueActivity.ProductAdapter owner, int action, String token, int value) {
        this.owner = owner;
        this.action = action;
        this.token = token;
        this.value = value;
    }

    @Override
    public void onClick(View v) {
        int action = this.action;
        if (action == 2) {
            String urlToOpen = token;
        } else if (action == 1) {
            ProductCatalogueActivity activity = owner.activity;
            activity.selectedCategoryId = value;
            activity.reloadCatalogue();
        }
    }
}
