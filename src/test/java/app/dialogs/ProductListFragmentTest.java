package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.HomeActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.cart.FavoriteMerchantsFetcher;
import app.cart.RestUtil;
import app.database.MerchantStore;
import app.database.PreferenceInfo;
import app.util.AppUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The search tab, its location dialog and favourites, hosted by HomeActivity's tabs as the app hosts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingJobScheduler.class, Host.PostingResultReceiver.class, ProductListFragmentTest.DeviceGeocoder.class})
public class ProductListFragmentTest {

    private static final String GREEN_BASKET = "7Weo1Qe8Zo2S";

    /** The device's geocoder: every Geocoder the app makes answers these addresses (Robolectric's answers per instance). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private <T extends Fragment> T tab(HomeActivity home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private HomeActivity homeIn(String phone, String location) {
        assertTrue(Host.signIn(context, phone));
        if (location != null) {
            PreferenceInfo.getInstance(context).putString(context, context.getString(R.string.pref_recent_location), location);
        }
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private JSONArray serverFavourites() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("token", AppUtils.getUserToken(context));
        JSONArray answer = RestUtil.getInstance(context).postForm(context, FavoriteMerchantsFetcher.FAVORITE_MERCHANTS_URL, form);
        return answer.getJSONObject(1).getJSONArray("getfavmerchants");
    }

    @Test
    public void searchShowsTheShopsOfTheCityThatFitTheKeywords() {
        HomeActivity home = homeIn("+919806010001", "{\"city\":\"Pune\"}");
        ProductListFragment search = tab(home, ProductListFragment.class);
        Host.await(() -> search.results.size() == 2);
        assertEquals("Pune", search.locationView.getText().toString());

        // an empty box shows its error instead of searching
        home.findViewById(R.id.go).performClick();
        assertEquals(context.getString(R.string.txt_no_search_keywords), search.searchInput.getError().toString());

        search.searchInput.setText("bread");
        home.findViewById(R.id.go).performClick();
        Host.await(() -> search.results.size() == 1 && search.results.get(0).firmName != null);
        View row = row(search.resultList, 0);
        assertEquals("Shivaji Bakery", ((TextView) row.findViewById(R.id.firmname)).getText().toString());
        assertEquals("5 Laxmi Road, Sadashiv Peth, Pune, Maharashtra - 411030",
                ((TextView) row.findViewById(R.id.address)).getText().toString());
        assertEquals(context.getString(R.string.txt_no_rating), ((TextView) row.findViewById(R.id.rating)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.map).getVisibility());

        // a phone number finds its shop in any city
        search.searchInput.setText("90000 00004");
        home.findViewById(R.id.go).performClick();
        Host.await(() -> search.results.size() == 1 && "Fresh Farm Fruits".equals(search.results.get(0).firmName));

        home.findViewById(R.id.invite_merchant_frame).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(context.getString(R.string.txt_invite_merchant_2),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void locationDialogNeedsACityDetectsItAndSearchesThere() throws Exception {
        HomeActivity home = homeIn("+919806010002", null);
        ProductListFragment search = tab(home, ProductListFragment.class);
        search.locationView.performClick();
        Host.await(() -> home.getSupportFragmentManager().findFragmentByTag("location") != null);
        LocationDialog dialog = (LocationDialog) home.getSupportFragmentManager().findFragmentByTag("location");
        View view = dialog.getView();

        view.findViewById(R.id.btn_ok).performClick();
        assertEquals(context.getString(R.string.txt_no_city), ((EditText) view.findViewById(R.id.city)).getError().toString());

        // "detect" fills city and pincode from the device's location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9719);
        here.setLongitude(77.6412);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.US);
        address.setLocality("Bengaluru");
        address.setPostalCode("560038");
        address.setAdminArea("Karnataka");
        address.setCountryName("India");
        address.setAddressLine(0, "100 Feet Road, Indiranagar, Bengaluru, Karnataka 560038");
        DeviceGeocoder.addresses = Collections.singletonList(address);
        view.findViewById(R.id.detect).performClick();
        Host.await(() -> ((EditText) view.findViewById(R.id.pincode)).getText().toString().equals("560038"));
        assertEquals("Bengaluru", ((EditText) view.findViewById(R.id.city)).getText().toString());

        view.findViewById(R.id.btn_ok).performClick();
        Host.await(() -> search.results.size() == 1 && search.results.get(0).firmName != null);
        assertEquals("Indiranagar Bakes", search.results.get(0).firmName);
        assertEquals("Bengaluru-560038", search.locationView.getText().toString());
        assertTrue(PreferenceInfo.getInstance(context).getString(context.getString(R.string.pref_recent_location), "")
                .contains("\"pincode\":\"560038\""));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void heartsKeepFavouritesHereAndOnTheServer() throws Exception {
        HomeActivity home = homeIn("+919806010003", "{\"city\":\"Pune\"}");
        ProductListFragment search = tab(home, ProductListFragment.class);
        FavoritesFragment favourites = tab(home, FavoritesFragment.class);
        Host.await(() -> search.results.size() == 2);
        int position = search.results.get(0).firmId.equals(GREEN_BASKET) ? 0 : 1;

        row(search.resultList, position).findViewById(R.id.favorite).performClick();
        Host.await(() -> favourites.merchants.size() == 1);
        assertEquals(GREEN_BASKET, favourites.merchants.get(0).firmId);
        assertTrue(MerchantStore.getInstance(context).getMerchant(GREEN_BASKET).verified);
        assertTrue(Host.queuedSyncActions().contains("com.lorverex.momocart.services.action.ADD_FAVORITE"));
        Host.runQueuedSync();
        assertEquals(GREEN_BASKET, serverFavourites().getString(0));

        // pull to refresh fetches the favourites back and stops the spinner
        favourites.onRefresh();
        assertTrue(favourites.swipeRefreshLayout.isRefreshing());
        Host.runQueuedSync();
        Host.await(() -> !favourites.swipeRefreshLayout.isRefreshing());
        assertEquals(1, favourites.merchants.size());

        row(favourites.recyclerView, 0).findViewById(R.id.favorite).performClick();
        Host.await(() -> favourites.merchants.isEmpty() && !search.results.get(position).active);
        assertEquals(View.VISIBLE, favourites.emptyView.getVisibility());
        Host.runQueuedSync();
        assertEquals(0, serverFavourites().length());
    }
}
