package app.tabs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import b.l.b.q;
import b.l.b.v;

import app.database.MerchantStore;

import com.lorverex.momocart.R;

/**
 * Three tabs; the first two swap places depending on whether any merchant was marked favourite
 * when this adapter was built.
 */
public class HomeTabsAdapter extends v {
    private final Context context;
    private boolean hasFavorites;

    public HomeTabsAdapter(q fm, int behaviour, Context givenContext) {
        super(fm, behaviour);
        this.context = givenContext;
        // Favourites are read once here, so the tab order stays fixed for the adapter's lifetime
        // even if favourites change.
        SQLiteDatabase db = MerchantStore.getInstance(context).dbHelper.getReadableDatabase();
        Cursor merchantCursor = db.query("merchant_info", null,
                "favorite = 1", null,
                null, null, null);
        if (merchantCursor.getCount() > 0)
            hasFavorites = true;
        else
            hasFavorites = false;
        merchantCursor.close();
    }

    @Override
    public int c() {
        // Always 3, so e only ever needs positions 0 to 2.
        return 3;
    }

    //page title: the favourites tab comes first only when there are favourite merchants
    @Override
    public CharSequence e(int position) {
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
            // Positions outside 0 to 2 get an empty title instead of an exception.
            default:
                return "";
        }
    }
}
