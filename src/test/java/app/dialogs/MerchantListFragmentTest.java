/*
 * Drives the home screen's search tab, its location dialog and the favourites tab through real
 * clicks on a HomeActivity. The @Config shadows record queued sync work, post ResultReceiver
 * results to their handler and answer geocoder lookups. Each test signs in a fresh number, opens
 * home with a recent location, and waits with Host.await for background requests to fill the
 * fragments' lists. Favourite changes reach the server only when Host.runQueuedSync runs the work
 * the heart clicks queued.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;
import com.lorverex.momocart.activities.HomeActivity;

import app.cart.FavoriteMerchantsFetcher;
import app.database.MerchantStore;
import app.database.PreferenceInfo;
import app.util.AppUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The search tab, its location dialog and favourites, hosted by HomeActivity's tabs as the app hosts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingJobScheduler.class, Host.PostingResultReceiver.class, Host.DeviceGeocoder.class})
public class MerchantListFragmentTest {

    // Catalogue token that the hearts test looks for among the city's two search results, because
    // their order is not fixed.
    private static final String GREEN_BASKET = "7Weo1Qe8Zo2S";

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    // A failed sign-in fails the test here rather than later in the UI.
    private HomeActivity homeIn(String phone, String location) {
        assertTrue(Host.signIn(context, phone));
        return Host.openHomeIn(context, location);
    }

    private JSONArray serverFavourites() throws Exception {
        // Asks the server directly with the user's session token, so the check does not rest on
        // the app's own copy of the favourites.
        JSONArray answer = Host.postForm(context, FavoriteMerchantsFetcher.FAVORITE_MERCHANTS_URL, "token", AppUtils.getUserToken(context));
        // The list sits in the second element of the answer array, under getfavmerchants.
        return answer.getJSONObject(1).getJSONArray("getfavmerchants");
    }

    @Test
    public void searchShowsTheShopsOfTheCityThatFitTheKeywords() {
        // A recent location that holds only a city, so the tab searches the whole city from the
        // start.
        HomeActivity home = homeIn("+919806010001", "{\"city\":\"Pune\"}");
        MerchantListFragment search = Host.fragment(home, MerchantListFragment.class);
        // Waits for the search the tab starts on its own when it opens.
        Host.await(() -> search.results.size() == 2);
        assertEquals("Pune", search.locationView.getText().toString());

        // an empty box shows its error instead of searching
        home.findViewById(R.id.go).performClick();
        assertEquals(context.getString(R.string.txt_no_search_keywords), search.searchInput.getError().toString());

        search.searchInput.setText("bread");
        home.findViewById(R.id.go).performClick();
        // The firm name is checked along with the count, so the wait ends only when the one row is
        // a complete result.
        Host.await(() -> search.results.size() == 1 && search.results.get(0).firmName != null);
        View row = Host.row(search.resultList, 0);
        assertEquals("Shivaji Bakery", Host.text(row, R.id.firmname));
        assertEquals("5 Laxmi Road, Sadashiv Peth, Pune, Maharashtra - 411030",
                Host.text(row, R.id.address));
        // A shop with no ratings shows the no-rating text instead of a number.
        assertEquals(context.getString(R.string.txt_no_rating), Host.text(row, R.id.rating));
        assertEquals(View.VISIBLE, row.findViewById(R.id.map).getVisibility());

        // a phone number finds its shop in any city
        search.searchInput.setText("90000 00004");
        // The spaces in the typed number do not stop the match.
        home.findViewById(R.id.go).performClick();
        Host.await(() -> search.results.size() == 1 && "Fresh Farm Fruits".equals(search.results.get(0).firmName));

        home.findViewById(R.id.invite_merchant_frame).performClick();
        // The invite opens a chooser; the share text is inside the intent it wraps under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(context.getString(R.string.txt_invite_merchant_2),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void locationDialogNeedsACityDetectsItAndSearchesThere() throws Exception {
        // A null location writes no preference, so the tab starts with no city.
        HomeActivity home = homeIn("+919806010002", null);
        MerchantListFragment search = Host.fragment(home, MerchantListFragment.class);
        // with no city there is nothing to search, and a pull stops at once
        search.onRefresh();
        // The spinner is already off right after onRefresh, with no looper run in between.
        assertFalse(search.refreshLayout.isRefreshing());
        search.locationView.performClick();
        // The dialog is shown through the fragment manager, so it appears only after the looper
        // runs.
        Host.await(() -> home.getSupportFragmentManager().findFragmentByTag("location") != null);
        LocationDialog dialog = (LocationDialog) home.getSupportFragmentManager().findFragmentByTag("location");
        View view = dialog.getView();

        view.findViewById(R.id.btn_ok).performClick();
        // Pressing OK with an empty city sets the city field's error.
        assertEquals(context.getString(R.string.txt_no_city), ((EditText) view.findViewById(R.id.city)).getError().toString());

        // "detect" fills city and pincode from the device's location
        Host.deviceAt(context, 12.9719, 77.6412, "100 Feet Road, Indiranagar, Bengaluru, Karnataka 560038",
                "Bengaluru", "Karnataka", "India", "560038");
        // Detection needs the DeviceGeocoder shadow from @Config, which answers only for exactly
        // these coordinates.
        view.findViewById(R.id.detect).performClick();
        // Detection finishes after the click returns, so the test waits for the pincode before it
        // reads the city.
        Host.await(() -> ((EditText) view.findViewById(R.id.pincode)).getText().toString().equals("560038"));
        assertEquals("Bengaluru", ((EditText) view.findViewById(R.id.city)).getText().toString());

        view.findViewById(R.id.btn_ok).performClick();
        Host.await(() -> search.results.size() == 1 && search.results.get(0).firmName != null);
        assertEquals("Indiranagar Bakes", search.results.get(0).firmName);
        // With a pincode, the location label reads the city, a dash and the pincode.
        assertEquals("Bengaluru-560038", search.locationView.getText().toString());
        // The chosen location is saved as JSON under the recent-location preference, pincode
        // included.
        assertTrue(PreferenceInfo.getInstance(context).getString(context.getString(R.string.pref_recent_location), "")
                .contains("\"pincode\":\"560038\""));
        assertFalse(dialog.isAdded());

        // with the pincode cleared, the whole city is searched
        search.locationView.performClick();
        Host.await(() -> home.getSupportFragmentManager().findFragmentByTag("location") != null);
        // The dialog is looked up again, because the first instance was removed when it closed.
        View again = home.getSupportFragmentManager().findFragmentByTag("location").getView();
        ((EditText) again.findViewById(R.id.pincode)).setText("");
        again.findViewById(R.id.btn_ok).performClick();
        Host.await(() -> search.results.size() == 2);
        // Without a pincode, the label shows the city alone.
        assertEquals("Bengaluru", search.locationView.getText().toString());
    }

    @Test
    public void heartsKeepFavouritesHereAndOnTheServer() throws Exception {
        HomeActivity home = homeIn("+919806010003", "{\"city\":\"Pune\"}");
        MerchantListFragment search = Host.fragment(home, MerchantListFragment.class);
        FavoritesFragment favourites = Host.fragment(home, FavoritesFragment.class);
        Host.await(() -> search.results.size() == 2);
        // Picks the row of GREEN_BASKET, whichever of the two places it holds.
        int position = search.results.get(0).firmId.equals(GREEN_BASKET) ? 0 : 1;

        Host.row(search.resultList, position).findViewById(R.id.favorite).performClick();
        // The heart updates the favourites tab and the merchant store locally before anything
        // reaches the server.
        Host.await(() -> favourites.merchants.size() == 1);
        assertEquals(GREEN_BASKET, favourites.merchants.get(0).firmId);
        assertTrue(MerchantStore.getInstance(context).getMerchant(GREEN_BASKET).favorite);
        assertTrue(Host.queuedSyncActions().contains("com.lorverex.momocart.services.action.ADD_FAVORITE"));
        // The server learns of the new favourite only when the queued ADD_FAVORITE work runs.
        Host.runQueuedSync();
        assertEquals(GREEN_BASKET, serverFavourites().getString(0));

        // pull to refresh fetches the favourites back and stops the spinner
        favourites.onRefresh();
        // onRefresh turns the spinner on, and it stays on until the queued sync work runs.
        assertTrue(favourites.swipeRefreshLayout.isRefreshing());
        Host.runQueuedSync();
        Host.await(() -> !favourites.swipeRefreshLayout.isRefreshing());
        assertEquals(1, favourites.merchants.size());

        Host.row(favourites.recyclerView, 0).findViewById(R.id.favorite).performClick();
        // Un-hearting in the favourites tab also clears the heart on the same shop's search
        // result.
        Host.await(() -> favourites.merchants.isEmpty() && !search.results.get(position).favorite);
        assertEquals(View.VISIBLE, favourites.emptyView.getVisibility());
        Host.runQueuedSync();
        // The removal reaches the server only through the next runQueuedSync.
        assertEquals(0, serverFavourites().length());
    }
}
