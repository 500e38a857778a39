/*
 * Opens the product catalogue of the merchant whose favourites row was tapped, sending the
 * merchant's firm id as the token extra.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.model.MerchantSummary;

import com.lorverex.momocart.activities.ProductCatalogueActivity;

public class CatalogueClickListener implements View.OnClickListener {

    public final FavoritesFragment.MerchantAdapter owner;
    public final MerchantSummary merchant;

    public CatalogueClickListener(FavoritesFragment.MerchantAdapter owner, MerchantSummary merchant) {
        this.owner = owner;
        this.merchant = merchant;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = owner.getFragment();
        String token = merchant.firmId;
        // Merchants without a firm id have no catalogue to open, so the tap is ignored.
        if (token != null) {
            Intent intent = new Intent(fragment.getContext(), ProductCatalogueActivity.class);
            // REORDER_TO_FRONT brings a running catalogue activity forward rather than stacking
            // another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("token", token);
            fragment.startActivity(intent);
        }
    }
}
