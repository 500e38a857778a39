/*
 * Toggles a merchant's favourite flag from its list row. It updates the local merchant store,
 * flips the in-memory summary and redraws that row in the owning fragment. When a network is
 * available, it also enqueues a sync job with the matching add or remove action.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import app.database.MerchantStore;
import app.model.MerchantSummary;
import app.util.AppUtils;

import com.lorverex.momocart.services.SyncDataService;

public class MerchantListFavoriteClickListener implements View.OnClickListener {

    public final MerchantSummary merchant;
    public final MerchantListFragment.MerchantAdapter adapter;

    public MerchantListFavoriteClickListener(MerchantListFragment.MerchantAdapter adapter, MerchantSummary merchant) {
        this.adapter = adapter;
        this.merchant = merchant;
    }

    @Override
    public void onClick(View v) {
        MerchantListFragment fragment = adapter.fragment;
        MerchantStore store = MerchantStore.getInstance(fragment.getContext());
        boolean favorite = merchant.favorite;
        String firmId = merchant.firmId;
        String action;
        // The store change and the server action both follow the flag as it was before the click,
        // so they always agree. The flag is flipped only afterwards.
        if (favorite) {
            store.removeFavorite(firmId);
            action = "com.lorverex.momocart.services.action.REMOVE_FAVORITE";
        } else {
            store.setFavorite(firmId);
            action = "com.lorverex.momocart.services.action.ADD_FAVORITE";
        }
        merchant.favorite = !favorite;

        // Refresh the row that shows this entry
        int index = fragment.results.indexOf(merchant);
        // indexOf returns -1 when the entry is no longer in the list, and then no row is
        // refreshed.
        if (index >= 0 && index < fragment.results.size()) {
            // set stores the updated summary at that position, and notifyItemChanged makes the
            // adapter rebind only that row, so the heart icon follows the new flag.
            fragment.results.set(index, merchant);
            fragment.adapter.notifyItemChanged(index);
        }

        // Push the change to the server when a connection is available
        if (fragment.getContext() != null && AppUtils.isNetworkAvailable(fragment.getContext())) {
            Intent intent = new Intent(fragment.getContext(), SyncDataService.class);
            intent.setAction(action);
            SyncDataService.enqueueSync(fragment.getContext(), intent);
        }
    }
}
