package app.dialogs;

import android.content.Intent;
import android.view.View;

import app.database.MerchantStore;
import app.model.MerchantSummary;
import app.util.AppUtils;

import com.lorverex.momocart.services.SyncDataService;

public class FavoriteClickListener2 implements View.OnClickListener {

    public final MerchantSummary product;
    public final ProductListFragment.ProductViewHolder productViewHolder;

    public FavoriteClickListener2(ProductListFragment.ProductViewHolder productViewHolder, MerchantSummary product) {
        this.productViewHolder = productViewHolder;
        this.product = product;
    }

    @Override
    public void onClick(View v) {
        ProductListFragment fragment = productViewHolder.fragment;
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
            store.setFavorite(firmId);
            action = "com.lorverex.momocart.services.action.ADD_FAVORITE";
        }
        product.favorite = !favorite;

        // Refresh the row that shows this entry
        int index = fragment.results.indexOf(product);
        // indexOf returns -1 when the entry is no longer in the list, and then no row is
        // refreshed.
        if (index >= 0 && index < fragment.results.size()) {
            fragment.results.set(index, product);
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
