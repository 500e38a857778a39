/*
 * Row click handler for the merchant list. It opens the product catalogue screen for the row's
 * merchant, passes the firm id, and launches the screen from the adapter's owning fragment.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.model.MerchantSummary;

import com.lorverex.momocart.activities.ProductCatalogueActivity;

public class MerchantListCatalogueClickListener implements View.OnClickListener {

    public final MerchantSummary merchant;
    public final MerchantListFragment.MerchantAdapter adapter;

    public MerchantListCatalogueClickListener(MerchantListFragment.MerchantAdapter adapter, MerchantSummary merchant) {
        this.adapter = adapter;
        this.merchant = merchant;
    }

    @Override
    public void onClick(View v) {
        // The fragment is taken from the adapter at click time, so the listener holds only the
        // adapter and the merchant.
        Fragment fragment = adapter.fragment;
        String firmId = merchant.firmId;
        // A null firm id makes the click do nothing, because the catalogue screen is keyed by it.
        if (firmId != null) {
            Intent intent = new Intent(fragment.getContext(), ProductCatalogueActivity.class);
            // REORDER_TO_FRONT brings an already running catalogue activity forward instead of
            // stacking a new copy on top of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The firm id travels under the "token" extra.
            intent.putExtra("token", firmId);
            fragment.startActivity(intent);
        }
    }
}
