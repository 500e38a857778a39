/*
 * Dialog click handler that takes the user from HomeActivity to this app's page in the installed
 * app store, whichever button was pressed.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorverex.momocart.activities.HomeActivity;

/**
 * Opens the app's store page, where the required upgrade can be installed, whichever button index
 * is passed.
 */
public class HomeStoreClickListener implements DialogInterface.OnClickListener {

    public final HomeActivity activity;

    public HomeStoreClickListener(final HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The package name is read at click time, so the link points to the package this build
        // runs as.
        final Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
