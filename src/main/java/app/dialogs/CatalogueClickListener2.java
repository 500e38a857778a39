package app.dialogs;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.model.MerchantSummary;

import com.lorverex.momocart.activities.ProductCatalogueActivity;

public class CatalogueClickListener2 implements View.OnClickListener {

    public final MerchantSummary product;
    public final ProductListFragment.ProductViewHolder productViewHolder;

    public CatalogueClickListener2(ProductListFragment.ProductViewHolder productViewHolder, MerchantSummary product) {
        this.productViewHolder = productViewHolder;
        this.product = product;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = productViewHolder.fragment;
        String firmId = product.firmId;
        // A null firm id makes the click do nothing, because the catalogue screen is keyed by it.
        if (firmId != null) {
            Intent intent = new Intent(fragment.getContext(), ProductCatalogueActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The firm id travels under the "token" extra.
            intent.putExtra("token", firmId);
            fragment.startActivity(intent);
        }
    }
}
