/*
 * Click handler for a result's map icon. On tap it builds a Google Maps directions URL from the
 * stored coordinates and asks the adapter's fragment to open it with ACTION_VIEW, so the system
 * picks the app that handles it.
 */
package app.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.Objects;

/**
 * Opens directions to a result's coordinates from its map icon.
 */
public class MerchantListMapClickListener implements View.OnClickListener {
    public final MerchantListFragment.MerchantAdapter adapter;
    public final double latitude;
    /**
     * The coordinates are concatenated with default double formatting, so 12.5 and 77.25 give
     * daddr=12.5,77.25.
     */
    public final double longitude;


    /**
     * If no installed app can handle the URL, startActivity throws ActivityNotFoundException, and
     * this method does not catch it.
     */
    @Override
    public void onClick(View v) {

        Fragment fragment = adapter.fragment;
        // Fails with NullPointerException when the adapter has no owning fragment.
        Objects.requireNonNull(fragment);

        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude);

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // Attempt to start an activity that can handle the Intent
        fragment.startActivity(mapIntent);
    }

    public MerchantListMapClickListener(MerchantListFragment.MerchantAdapter adapter, double latitude, double longitude) {
        this.adapter = adapter;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
