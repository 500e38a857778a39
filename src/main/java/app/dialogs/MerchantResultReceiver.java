/*
 * Delivers the sync service's reply to a favourites refresh on the fragment's handler thread.
 * Whatever the result code, it stops the refresh spinner and reloads favourites from the database.
 */
package app.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class MerchantResultReceiver extends ResultReceiver {

    public final FavoritesFragment fragment;

    public MerchantResultReceiver(FavoritesFragment fragment, Handler handler) {
        super(handler);

        this.fragment = fragment;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        fragment.swipeRefreshLayout.setRefreshing(false);
        fragment.loadFavorites();
    }
}
