package app.dialogs;

import android.content.Intent;
import android.view.View;

import app.database.MerchantStore;
import app.model.Merchant2;
import app.util.AppUtils;

import com.lorverex.momocart.services.SyncDataService;

public class FavoriteClickListener2 implements View.OnClickListener {

    public final Merchant2 product;
    public final MerchantListFragment.ProductViewHolder productViewHolder;

    public FavoriteClickListener2(MerchantListFragment.ProductViewHolder productViewHolder, Merchant2 product) {
        this.productViewHolder = productViewHolder;
        this.product = product;
    }

    @Override
    public void onClick(View v) {
        MerchantListFragment fragment = productViewHolder.fragment;
        MerchantStore store = MerchantStore.getInstance(fragment.getContext());
        boolean favorite = product.favorite;
        String firmId = product.firmId;
        String action;
        // The store change and the server action both follow the flag as it was before the click,
        // so they always agree. The flag is flipped only afterwards.
        if (favorite) {
            store.removeFavorite(firmId);
            action = "com.lorverex.momocart.services.action.REMOVE_FAVORITE";
        } else {
            store.addFavorite(firmId);
            action = "com.lorverex.momocart.services.action.ADD_FAVORITE";
        }
        product.favorite = !favorite;

        // Refresh the row that shows this entry
        int index = fragment.merchantList.indexOf(product);
        // indexOf returns -1 when the entry is no longer in the list, and then no row is
        // refreshed.
        if (index >= 0 && index < fragment.merchantList.size()) {
            fragment.merchantList.set(index, product);
            fragment.adapter.notifyItemChanged(index);
        }

        // Push the change to the server when a connection is available
        if (fragment.getContext() != null && AppUtils.isNetworkAvailable(fragment.getContext())) {
            Intent intent = new Intent(fragment.getContext(), SyncDataService.class);
            intent.setAction(action);
            SyncDataService.enqueueWork(fragment.getContext(), intent);
        }
    }
}
