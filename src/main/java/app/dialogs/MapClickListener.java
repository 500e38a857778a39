/*
 * Opens a maps directions view toward a merchant's location when the map button on a favourites
 * row is tapped.
 */
package app.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

public class MapClickListener implements View.OnClickListener {

    public final FavoritesFragment.MerchantAdapter owner;
    public final double latitude;
    public final double longitude;

    public MapClickListener(FavoritesFragment.MerchantAdapter owner, double latitude, double longitude) {
        this.owner = owner;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = owner.getFragment();
        // Coordinates are in degrees and are joined as latitude,longitude in the daddr parameter,
        // e.g. 12.9716,77.5946.
        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude);
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
    }
}
