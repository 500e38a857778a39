/*
 * Shows the user's favourite merchants as a list backed by the local merchant database. The
 * fragment registers with the merchant and image stores in onCreate and unregisters in onDestroy;
 * their callbacks edit the shared merchants list and notify MerchantAdapter row by row, while
 * loadFavorites rebuilds the whole list from the database. A swipe refresh either asks the sync
 * service for fresh favourites, with MerchantResultReceiver reloading the list afterwards, or
 * rereads the database when offline. The merchants list and adapter are public so the row click
 * listeners can edit them directly.
 */
package app.dialogs;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.database.ImageStore;
import app.database.MerchantStore;
import app.drawables.LoadingPlaceholderDrawable;
import app.model.MerchantSummary;
import app.util.AppUtils;

import com.lorverex.momocart.R;
import com.lorverex.momocart.services.SyncDataService;
import com.lorverex.momocart.views.RoundedImageView;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FavoritesFragment extends Fragment implements MerchantStore.MerchantListener,
        ImageStore.ImageListener, SwipeRefreshLayout.OnRefreshListener {


    @SuppressWarnings("StaticFieldLeak")
    public ImageStore imageStore;
    @SuppressWarnings("StaticFieldLeak")
    public MerchantStore merchantStore;

    /**
     * merchants backs the adapter: every change to it must be followed by the matching adapter
     * notify call, or the RecyclerView's positions fall out of step.
     */
    public MerchantAdapter adapter = new MerchantAdapter(null);
    public ArrayList<MerchantSummary> merchants = new ArrayList<>();
    /**
     * Configured in onCreate to print exactly one decimal, rounding half up, with no grouping, and
     * with US symbols so the separator is a dot: 4.25 gives 4.3 and 1234 gives 1234.0.
     */
    public NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    public RecyclerView recyclerView;
    public LinearLayout emptyView;
    public SwipeRefreshLayout swipeRefreshLayout;

    public FavoritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageStore = ImageStore.getInstance(getContext());
        merchantStore = MerchantStore.getInstance(getContext());
        // Each Handler is created on the thread running onCreate, the main thread, so store
        // callbacks are delivered there and may touch views.
        imageStore.addListener(this, new Handler());
        merchantStore.addListener(this, new Handler());
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        numberFormat.setGroupingUsed(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);

        recyclerView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView.setAdapter(adapter);

        // The list is filled from the database each time the view is created, before any sync
        // runs.
        loadFavorites();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the listeners matches the registration in onCreate; without it the stores would
        // keep calling a destroyed fragment.
        merchantStore.removeListener(this);
        imageStore.removeListener(this);
    }

    @Override
    public void onRefresh() {
        // Online, the spinner stays on until MerchantResultReceiver gets the service's result;
        // offline, it is stopped at once and the list is only reread from the local database.
        if (AppUtils.isNetworkAvailable(getContext())) {
            swipeRefreshLayout.setRefreshing(true);
            Intent intent = new Intent(getContext(), SyncDataService.class);
            intent.setAction("com.lorverex.momocart.services.action.GET_FAV_MERCHANTS");
            MerchantResultReceiver receiver = new MerchantResultReceiver(this, new Handler());
            intent.putExtra("Receiver", receiver);
            SyncDataService.enqueueSync(getContext(), intent);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            loadFavorites();
        }
    }

    /**
     * Rebuilds merchants from every merchant_info row whose favorite column is 1, then notifies
     * the whole adapter and toggles the empty view. The list is cleared first, so merchants no
     * longer favourited in the database disappear, and the cursor is closed after reading.
     */
    public final void loadFavorites() {
        merchants.clear();
        ArrayList<MerchantSummary> favorites = new ArrayList<>();
        Cursor cursor = merchantStore.dbHelper.getReadableDatabase()
                .query("merchant_info", null, "favorite = 1", null, null, null, null);
        while (cursor.moveToNext()) {
            String token = cursor.getString(cursor.getColumnIndex("cataloguetoken"));
            String profile = cursor.getString(cursor.getColumnIndex("profile"));
            boolean favorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
            String imageName = cursor.getString(cursor.getColumnIndex("image_name"));
            // Coordinates are read as longs in their scaled form; onBindViewHolder divides them by
            // 1e7.
            long latitude = cursor.getLong(cursor.getColumnIndex("latitude"));
            long longitude = cursor.getLong(cursor.getColumnIndex("longitude"));
            String rating = cursor.getString(cursor.getColumnIndex("rating"));
            favorites.add(new MerchantSummary(token, imageName, profile, favorite, latitude, longitude, rating));
        }
        cursor.close();
        merchants.addAll(favorites);
        adapter.notifyDataSetChanged();

        updateEmptyView();
    }

    /**
     * Exactly one of the empty view and the list is visible, chosen by whether merchants is empty.
     */
    public final void updateEmptyView() {
        if (merchants.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFavoriteChanged(String token) {
        MerchantSummary merchant = merchantStore.getMerchantSummary(token);
        if (merchant != null) {
            int index = merchants.indexOf(merchant);
            if (merchant.favorite) {
                if (index >= 0) {
                    merchants.set(index, merchant);
                    adapter.notifyItemChanged(index);
                } else {
                    merchants.add(merchant);
                    adapter.notifyItemRangeInserted(merchants.size() - 1, 1);
                }
            } else {
                if (index >= 0 && index < merchants.size()) {
                    merchants.remove(index);
                    adapter.notifyItemRemoved(index);
                }
            }

            updateEmptyView();
        } else {
            loadFavorites();
        }
    }

    @Override
    public void onSuccess(String name) {
        int index = -1;
        for (MerchantSummary merchant : merchants) {
            if (merchant.imageName != null && merchant.imageName.equals(name)) {
                index = merchants.indexOf(merchant);
                break;
            }
        }

        if (index >= 0 && index < merchants.size()) {
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onError(String name) {
        int index = -1;
        for (MerchantSummary merchant : merchants) {
            if (merchant.imageName != null && merchant.imageName.equals(name)) {
                index = merchants.indexOf(merchant);
                break;
            }
        }

        if (index >= 0 && index < merchants.size()) {
            adapter.notifyItemChanged(index);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public class MerchantAdapter extends RecyclerView.Adapter {

        public class MerchantViewHolder extends RecyclerView.ViewHolder {

            public final TextView firmName, address;
            public final RoundedImageView logo;
            public final ImageView favorite, map;
            public final TextView rating, distance;

            public MerchantViewHolder(View itemView) {
                super(itemView);

                firmName = itemView.findViewById(R.id.firmname);
                address = itemView.findViewById(R.id.address);
                logo = itemView.findViewById(R.id.logo);
                favorite = itemView.findViewById(R.id.favorite);
                map = itemView.findViewById(R.id.map);
                rating = itemView.findViewById(R.id.rating);
                distance = itemView.findViewById(R.id.distance);
            }
        }

        public MerchantAdapter(MerchantResultReceiver receiver) {
        }

        /**
         * Gives the top-level click listeners access to the enclosing fragment, its list and its
         * adapter.
         */
        FavoritesFragment getFragment() {
            return FavoritesFragment.this;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.result_item, parent, false);
            return new MerchantViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MerchantViewHolder h = (MerchantViewHolder) holder;

            // The position check skips binding if merchants has shrunk below the requested
            // position.
            if (position < merchants.size()) {
                MerchantSummary merchant = merchants.get(position);

                String firmName = merchant.firmName;
                String imageName = merchant.imageName;
                String address = merchant.address;

                // Coordinates are stored as fixed-point values scaled by 1e7; -999 marks a missing value
                double latitude = -999, longitude = -999;
                // For example 129716000 /
                // 1e7 = 12.9716 degrees. Both must be set, otherwise the map button stays hidden.
                if (merchant.latitude != -999 && merchant.longitude != -999) {
                    latitude = merchant.latitude / 1e7;
                    longitude = merchant.longitude / 1e7;
                }
                double rating = merchant.averageRating;
                int count = merchant.ratingCount;
                Bitmap bitmap = merchant.loadImage(FavoritesFragment.this.getContext());

                boolean active = merchant.favorite;

                // Distance is never shown in this list.
                h.distance.setVisibility(View.GONE);

                if (firmName != null) {
                    h.firmName.setText(firmName);
                } else {
                    h.firmName.setText("loading...");
                }
                if (address != null) {
                    h.address.setText(address);
                    h.address.setVisibility(View.VISIBLE);
                } else {
                    h.address.setText("loading...");
                    // A missing address hides the line entirely rather than showing the
                    // placeholder text.
                    h.address.setVisibility(View.GONE);
                }
                if (bitmap != null) {
                    h.logo.setImageBitmap(bitmap);
                    h.logo.setOnClickListener(new ImageClickListener(this, imageName, firmName));
                } else {
                    // Without a bitmap the logo shows a placeholder drawable titled with the firm
                    // name, and tapping it opens nothing.
                    LoadingPlaceholderDrawable drawable = new LoadingPlaceholderDrawable(h.logo.getResources());
                    drawable.titleText = firmName;
                    drawable.subtitleText = firmName;

                    // Clearing the foreground image lets the placeholder background show, also in
                    // recycled holders, whose image viewer click is dropped too.
                    h.logo.setImageDrawable(null);
                    h.logo.setBackground(drawable);
                    h.logo.setOnClickListener(null);
                }

                if (active) {
                    h.favorite.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart));
                } else {
                    h.favorite.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_outline));
                }

                if (latitude != -999 && longitude != -999) {
                    h.map.setVisibility(View.VISIBLE);
                    // The listener receives coordinates already converted to degrees.
                    h.map.setOnClickListener(new MapClickListener(this, latitude, longitude));
                } else {
                    h.map.setVisibility(View.GONE);
                }

                //*** For Rating *** //
                if (count > 0) {
                    // For example, an average of 4.25 from 8 ratings passes "4.3" and "8" into
                    // txt_rating, with a star drawn to the left.
                    h.rating.setText(FavoritesFragment.this.getString(R.string.txt_rating, numberFormat.format(rating), String.valueOf(count)));
                    h.rating.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, 0, 0);
                } else {
                    h.rating.setText(FavoritesFragment.this.getString(R.string.txt_no_rating));
                    h.rating.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                //**** Listeners ***//
                h.favorite.setOnClickListener(new FavoriteClickListener(this, merchant));
                // New listeners are made on every bind, so a recycled holder always acts on the
                // merchant now at its position.
                h.itemView.setOnClickListener(new CatalogueClickListener(this, merchant));
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows merchants directly, which is why list edits elsewhere must
            // notify this adapter.
            return merchants.size();
        }
    }
}
