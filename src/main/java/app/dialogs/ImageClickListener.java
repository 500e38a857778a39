/*
 * Opens the image viewer for a merchant logo tapped in the favourites list, passing the image name
 * and the merchant name as extras.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorverex.momocart.activities.ViewProductImageActivity;

public class ImageClickListener implements View.OnClickListener {

    public final FavoritesFragment.MerchantAdapter owner;
    public final String imageName;
    public final String merchantName;

    public ImageClickListener(FavoritesFragment.MerchantAdapter owner, String imageName, String merchantName) {
        this.owner = owner;
        this.imageName = imageName;
        this.merchantName = merchantName;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = owner.getFragment();
        Intent intent = new Intent(fragment.getContext(), ViewProductImageActivity.class);
        // REORDER_TO_FRONT brings a running viewer activity forward instead of starting another on
        // top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("image_name", imageName);
        intent.putExtra("name", merchantName);
        fragment.startActivity(intent);
    }
}
