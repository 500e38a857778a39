/*
 * Supplies three pager pages and their titles. Favourites come first when the local merchant table
 * has at least one favourite row, and search comes first otherwise; orders are always third. The
 * constructor runs a single query to set hasFavorites. getItem and getPageTitle both branch on
 * that flag in the same way, so each page stays matched with its title. The flag is not re-read
 * after construction, so the tab order is fixed for this adapter's lifetime.
 */
package app.tabs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.database.MerchantStore;
import app.dialogs.FavoritesFragment;
import app.dialogs.OrdersFragment;
import app.dialogs.MerchantListFragment;

import com.lorverex.momocart.R;

public class HomeTabsAdapter extends FragmentStatePagerAdapter {
    private final Context context;
    /**
     * Set once in the constructor; it decides which of positions 0 and 1 holds the favourites
     * page.
     */
    private boolean hasFavorites;

    public HomeTabsAdapter(FragmentManager fm, int behaviour, Context givenContext) {
        super(fm, behaviour);
        this.context = givenContext;
        SQLiteDatabase db = MerchantStore.getInstance(context).dbHelper.getReadableDatabase();
        // Selects rows of merchant_info whose favorite column equals 1; only whether the count is
        // above zero matters.
        Cursor merchantCursor = db.query("merchant_info", null,
                "favorite = 1", null,
                null, null, null);
        if (merchantCursor.getCount() > 0)
            hasFavorites = true;
        else
            hasFavorites = false;
        // Closed right after the count is taken, because no row data is read.
        merchantCursor.close();
    }

    // the page for each title below: favourites or search first, orders third
    @Override
    public Fragment getItem(int position) {
        switch(position) {
            case 0:
                return hasFavorites ? new FavoritesFragment() : new MerchantListFragment();
            case 1:
                return hasFavorites ? new MerchantListFragment() : new FavoritesFragment();
            // Position 2, and any larger position, yields the orders page.
            default:
                return new OrdersFragment();
        }
    }

    @Override
    public int getCount() {
        // Always 3, so getPageTitle only ever needs positions 0 to 2.
        return 3;
    }

    //page title: the favourites tab comes first only when there are favourite merchants
    @Override
    public CharSequence getPageTitle(int position) {
        switch(position) {
            case 0:
                if (hasFavorites) {
                    return context.getString(R.string.txt_favourite_tab);
                } else {
                    return context.getString(R.string.txt_search_tab);
                }
            case 1:
                if (hasFavorites) {
                    return context.getString(R.string.txt_search_tab);
                } else {
                    return context.getString(R.string.txt_favourite_tab);
                }
            case 2:
                //your orders
                return context.getString(R.string.txt_orders_tab);
            default:
                // Reached only for positions outside 0 to 2.
                return "";
        }
    }
}
