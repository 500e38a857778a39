/*
 * Click handler for a merchant row's logo. On tap it takes the owning fragment from the adapter
 * and starts ViewProductImageActivity, passing the stored image name and display name as the
 * "image_name" and "name" extras.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorverex.momocart.activities.ViewProductImageActivity;

/**
 * Opens the full-size merchant image for a row. The image name and display name are fixed when the
 * listener is created.
 */
public class MerchantListLogoClickListener implements View.OnClickListener {
    public final String imageName;
    public final String name;
    /**
     * Supplies both the Context for the Intent and the component that starts the activity. Its
     * fragment field is read at click time, not at construction, and a null fragment there throws
     * NullPointerException.
     */
    public final MerchantListFragment.MerchantAdapter adapter;

    public MerchantListLogoClickListener(MerchantListFragment.MerchantAdapter adapter, String imageName, String name) {
        this.adapter = adapter;
        this.imageName = imageName;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = adapter.fragment;
        Intent intent = new Intent(fragment.getContext(), ViewProductImageActivity.class);
        // Reorder-to-front brings an existing image viewer forward instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("image_name", imageName);
        intent.putExtra("name", name);
        fragment.startActivity(intent);
    }
}
