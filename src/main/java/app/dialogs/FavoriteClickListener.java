/*
 * Toggles a merchant's favourite flag from the heart button. It updates the local merchant store
 * first, then mirrors the change in the fragment's shared merchant list and adapter. Last, it
 * queues a matching add or remove request with the sync service when the network is up; offline,
 * the change stays local only.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import app.database.MerchantStore;
import app.model.MerchantSummary;
import app.util.AppUtils;

import com.lorverex.momocart.services.SyncDataService;

public class FavoriteClickListener implements View.OnClickListener {

    public final FavoritesFragment.MerchantAdapter owner;
    public final MerchantSummary merchant;

    public FavoriteClickListener(FavoritesFragment.MerchantAdapter owner, MerchantSummary merchant) {
        this.owner = owner;
        this.merchant = merchant;
    }

    @Override
    public void onClick(View v) {
        FavoritesFragment fragment = owner.getFragment();
        MerchantStore store = MerchantStore.getInstance(fragment.getContext());

        String action;

        boolean active = merchant.favorite;
        String token = merchant.firmId;
        // indexOf returns -1 when the merchant is not in the list, so the bounds check below skips
        // the list update in that case.
        int index = fragment.merchants.indexOf(merchant);
        if (active) {
            store.removeFavorite(token);
            if (index >= 0 && index < fragment.merchants.size()) {
                fragment.merchants.remove(index);
                fragment.adapter.notifyItemRemoved(index);
            }
            action = "com.lorverex.momocart.services.action.REMOVE_FAVORITE";
        } else {
            store.setFavorite(token);
            // A new favourite is appended, so the inserted position is the last index: a list of
            // size 4 after adding gives position 3.
            fragment.merchants.add(merchant);
            fragment.adapter.notifyItemRangeInserted(fragment.merchants.size() - 1, 1);
            action = "com.lorverex.momocart.services.action.ADD_FAVORITE";
        }

        if (fragment.getContext() != null && AppUtils.isNetworkAvailable(fragment.getContext())) {
            Intent intent = new Intent(fragment.getContext(), SyncDataService.class);
            intent.setAction(action);
            SyncDataService.enqueueSync(fragment.getContext(), intent);
        }
    }
}
