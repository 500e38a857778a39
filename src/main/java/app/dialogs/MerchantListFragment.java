/*
 * Search screen that lists merchants. onCreate registers for merchant store and search list
 * callbacks. onCreateView wires the search box, category spinner, location label and swipe
 * refresh, then restores the last location and runs a first search. fetchResults starts a
 * SearchMerchantsTask with the one shared SearchQuery, and onComplete rebuilds the rows from the
 * database by joining search results with merchant rows. Store callbacks then redraw single rows
 * or fill in missing names and addresses. The results list is shared with MerchantAdapter and the
 * row click listeners, which read it by position.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cart.SearchMerchantsTask;
import app.database.MerchantStore;
import app.database.PreferenceInfo;
import app.database.SearchListInfo;
import app.database.UserStore;
import app.drawables.LoadingPlaceholderDrawable;
import app.model.Merchant;
import app.model.MerchantSummary;
import app.model.SearchQuery;
import app.model.UserInfo;
import app.util.AppUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.lorverex.momocart.R;
import com.lorverex.momocart.views.RoundedImageView;

import common.phone.PhoneUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen listing merchants for the saved location, search term and category, and refreshing
 * when the merchant store or the search list reports changes.
 */
public class MerchantListFragment extends Fragment implements LocationDialog.Callback, SearchMerchantsTask.SearchListener, SearchListInfo.SearchCallback, MerchantStore.MerchantListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * One query object is edited in place by the location, search box and category controls.
     * fetchResults sends whatever it holds at that moment, so the three filters combine.
     */
    public SearchQuery searchRequest;
    /**
     * Labels of arr_categories, indexed by spinner position in onItemSelected. It is null until
     * onCreate.
     */
    public List<String> categories = null;
    /**
     * Shows the chosen location as the city alone or as city-pincode.
     */
    public TextView locationView;
    /**
     * The text watcher keeps the query's search term in step with this box, converting the text
     * when it parses as a phone number.
     */
    public EditText searchInput;
    /**
     * Built when the fragment is constructed, so it exists before onCreateView attaches it to
     * resultList.
     */
    public MerchantAdapter adapter = new MerchantAdapter();
    /**
     * Its spinner is the single busy indicator shared by every search path.
     */
    public SwipeRefreshLayout refreshLayout;
    /**
     * emptyView and resultList are toggled after each load so that exactly one of them is visible.
     */
    public LinearLayout emptyView;
    public RecyclerView resultList;
    /**
     * Assigned in onCreateView and read by restoreRecentLocation.
     */
    public PreferenceInfo preferences;
    /**
     * Shared by the distance and rating labels. It is configured in onCreate.
     */
    public NumberFormat distanceFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Backing list for the adapter. loadResultsFromDb clears and refills it, and the favourite and
     * update callbacks replace or patch entries in place.
     */
    public ArrayList<MerchantSummary> results = new ArrayList<>();
    /**
     * Shared merchant store. It also supplies the database helper that loadResultsFromDb queries.
     */
    public MerchantStore resultStore;
    /**
     * Shared SearchListInfo instance. This fragment joins its listener list in onCreate and leaves
     * it in onDestroy.
     */
    public SearchListInfo updateNotifier;


    /**
     * onCreate runs before onCreateView. The number format, listener registrations, categories and
     * empty query are therefore ready when the views are wired and restoreRecentLocation runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One fixed fraction digit, HALF_UP and no grouping, so 1234.56 formats as "1234.6". The
        // US locale keeps the decimal point a dot.
        distanceFormat.setMaximumFractionDigits(1);
        distanceFormat.setMinimumFractionDigits(1);
        distanceFormat.setRoundingMode(RoundingMode.HALF_UP);
        distanceFormat.setGroupingUsed(false);
        // getInstance returns the shared store. The matching removeListener call is in onDestroy.
        resultStore = MerchantStore.getInstance(getContext());
        // The Handler is created on the thread running onCreate, so store callbacks are posted
        // back to that thread.
        resultStore.addListener(this, new Handler());

        Context context = getContext();
        // The shared instance is created by the first fragment that needs it and reused by later
        // ones.
        if (SearchListInfo.instance == null) {
            // The shared instance is built from the application context so it does not hold on to
            // this fragment's activity.
            SearchListInfo.instance = new SearchListInfo(context.getApplicationContext());
        }
        updateNotifier = SearchListInfo.instance;
        // A second Handler, created on the same thread, is stored with this fragment in its search
        // list holder.
        Handler handler = new Handler();
        // Register this fragment only once
        boolean registered = false;
        // Keeps at most one holder per fragment so each update reaches it once.
        for (SearchListInfo.SearchClientEntry holder : updateNotifier.listeners) {
            // Identity comparison, so a holder for another instance of this fragment class is not
            // mistaken for this one.
            if (holder.listener == this) {
                registered = true;
                break;
            }
        }
        if (!registered) {
            // The new holder pairs this fragment with the Handler created above.
            updateNotifier.listeners.add(new SearchListInfo.SearchClientEntry(this, handler));
        }

        // A fixed-size list backed by the resource array. onItemSelected indexes it directly with
        // the spinner position.
        categories = Arrays.asList(getResources().getStringArray(R.array.arr_categories));
        // The query starts empty, and fetchResults will not search until restoreRecentLocation or
        // the location dialog adds a city.
        searchRequest = new SearchQuery();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Iterator.remove is used because removing from the list inside a for-each loop throws
        // ConcurrentModificationException. Every holder for this fragment is dropped.
        Iterator<SearchListInfo.SearchClientEntry> iterator = updateNotifier.listeners.iterator();
        while (iterator.hasNext()) {
            // Matches by identity, like the registration check in onCreate.
            if (iterator.next().listener == this) {
                iterator.remove();
            }
        }
        // Pairs with addListener in onCreate, so the store stops calling back into this destroyed
        // fragment.
        resultStore.removeListener(this);
    }

    /**
     * Uses the JSON saved under pref_recent_location, else the logged-in user's address. Needs
     * preferences, locationView and refreshLayout already set. With no city name, neither the
     * query nor the label changes and nothing is fetched.
     */
    public final void restoreRecentLocation() {
        String cityName = null, cityState = null, cityCountry = null, areaCode = null;
        // The saved location JSON takes priority. The user profile is read only when no such
        // preference exists, not when the saved JSON fails to parse.
        String jsonLocation = preferences.getString(getString(R.string.pref_recent_location), null);
        if (jsonLocation != null) {
            try {
                JSONObject cityData = new JSONObject(jsonLocation);
                // isNull is true for both a missing key and a JSON null, so absent fields stay
                // null instead of throwing.
                if (!cityData.isNull("city")) {
                    cityName = cityData.getString("city");
                }
                if (!cityData.isNull("state")) {
                    cityState = cityData.getString("state");
                }
                if (!cityData.isNull("country")) {
                    cityCountry = cityData.getString("country");
                }
                if (!cityData.isNull("pincode")) {
                    areaCode = cityData.getString("pincode");
                }
            } catch (JSONException e) {
                // A parse failure keeps the fields already read before it, and the rest stay null.
                if (AppUtils.debugEnabled) {
                    e.printStackTrace();

                }
            }
        } else {
            UserInfo user = UserStore.getInstance(getContext()).getLoggedInUser();
            if (user != null) {
                // Any of the user's fields may be null or empty, and the city check below treats
                // both as no location.
                cityName = user.city;
                cityState = user.state;
                cityCountry = user.country;
                areaCode = user.areaCode;
            }
        }

        StringBuilder locationSummary = new StringBuilder();

        if (cityName != null && !cityName.isEmpty()) {
            // The query carries one city object, with empty state or country sent as JSON null.
            searchRequest.cities = new JSONArray();
            JSONObject cityObject = new JSONObject();
            try {
                cityObject.put("name", !cityName.isEmpty() ? cityName : JSONObject.NULL);
                cityObject.put("state", cityState == null || cityState.isEmpty() ? JSONObject.NULL : cityState);
                if (cityCountry != null && !cityCountry.isEmpty()) {
                    cityObject.put("country", cityCountry);
                } else {
                    cityObject.put("country", JSONObject.NULL);
                }
            } catch (JSONException e) {
                if (AppUtils.debugEnabled) {
                    e.printStackTrace();
                }
            }
            searchRequest.cities.put(cityObject);
            locationSummary.append(cityName);
            // areaCodes is reset as well, so a location without a pincode clears any earlier
            // pincode filter.
            searchRequest.areaCodes = new JSONArray();
            if (areaCode != null && !areaCode.isEmpty()) {
                locationSummary.append("-").append(areaCode);
                // A pincode is added to both the label ("City-123456") and the query only when it
                // is non-empty.
                if (!areaCode.isEmpty()) {
                    searchRequest.areaCodes.put(areaCode);
                }
            }

            locationView.setText(locationSummary.toString());
            // The search starts at once, and its results come back through onComplete.
            fetchResults();
        }
    }


    /**
     * Inflates the search layout with attachToRoot false, because the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The order matters: restoreRecentLocation at the end uses the views and preferences
        // assigned here.
        View rootView = inflater.inflate(R.layout.fragment_search,
                container, false);

        preferences = PreferenceInfo.getInstance(getContext());
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Pulling down the list calls onRefresh, which runs fetchResults with the current query.
        refreshLayout.setOnRefreshListener(this);
        CardView inviteMerchant = (CardView) rootView.findViewById(R.id.invite_merchant_frame);
        resultList = (RecyclerView) rootView.findViewById(R.id.list);
        resultList.setAdapter(adapter);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        locationView = (TextView) rootView.findViewById(R.id.location);
        searchInput = (EditText) rootView.findViewById(R.id.search);
        Spinner categoryInput = (Spinner) rootView.findViewById(R.id.category);
        ImageButton go = (ImageButton) rootView.findViewById(R.id.go);

        // Tapping the location label clears any search box error and opens LocationDialog with
        // this fragment as its callback.
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setError(null);
                showLocationPromptDialog();
            }
        });


        // The watcher updates the query's search term on every edit, and only afterTextChanged
        // does any work.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String term = s.toString();
                int length = s.length();
                // The right-hand close icon appears only while there is text. The touch listener
                // below clears the field only when that icon is present.
                if (length > 0) {
                    searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close, 0);
                } else {
                    searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // isPhone stays false for an empty term, and for a term that fails to parse or to
                // validate.
                boolean isPhone = false;
                Context context = getContext();
                if (!term.isEmpty()) {
                    String digits = term;
                    // A leading "00" becomes "+". Then everything except digits and "+" is
                    // dropped, so "0044 20-1234" becomes "+44201234".
                    if (digits.startsWith("00")) {
                        digits = digits.replaceFirst("00", "+");
                    }

                    digits = digits.replaceAll("[^0-9+]", "");
                    try {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        // The region for parsing comes from AppUtils.getCountryCode, so a number
                        // without "+" is read as a national number of that region.
                        isPhone = phoneUtil.isValidNumber(phoneUtil.parse(digits, AppUtils.getCountryCode(context)));
                    } catch (NumberParseException e) {
                        // not a phone number, search by text
                    }
                }

                // A term that passes the phone check is stored in its converted form. Other text
                // is stored as typed.
                if (isPhone) {
                    String number = PhoneUtils.getPhoneDigits(term);
                    // A valid number is reduced to digits and then to its dial form. If
                    // getPhoneDigits returns null, the search term becomes null.
                    searchRequest.addSearchTerm(number != null ? PhoneUtils.getDialNumber(number, context) : null);
                } else {
                    searchRequest.addSearchTerm(term);
                }
                // Clearing the term re-runs the search at once. A non-empty term waits for Enter
                // or the go button.
                if (term.isEmpty()) {
                    fetchResults();
                }
            }
        });
        // Only the key-down half of Enter fetches and is consumed. The key-up event and all other
        // keys pass through to the EditText.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    fetchResults();
                    return true;
                }
                return false;
            }
        });
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables() is the right drawable (left, top, right,
                // bottom).
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts as hitting the close icon when getRawX is at least the
                    // field's right edge minus the icon's width.
                    if (searchInput.getCompoundDrawables()[DRAWABLE_RIGHT] != null && event.getRawX() >=
                            (searchInput.getRight() - searchInput.getCompoundDrawables()[DRAWABLE_RIGHT]
                                    .getBounds().width())) {
                        // Setting empty text goes through afterTextChanged, which hides the icon
                        // and fetches again.
                        searchInput.setText("");
                        return true;
                    }
                }
                // Returning false lets all other touches reach the EditText, so normal cursor
                // placement still works.
                return false;
            }
        });
        // Android also calls onItemSelected for the spinner's initial selection. When that
        // selection is entry 0, nothing is fetched.
        categoryInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                searchInput.setError(null);
                String category = categories.get(position);
                // The first entry of arr_categories selects nothing, so it neither changes the
                // category nor fetches.
                if (!category.equals(getResources().getStringArray(R.array.arr_categories)[0])) {
                    // categories is replaced on each selection, so only one category filters the
                    // search, and an empty label sends an empty array.
                    searchRequest.categories = new JSONArray();
                    if (!category.isEmpty()) {
                        searchRequest.categories.put(category);
                    }
                    fetchResults();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                searchInput.setError(null);
            }
        });
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty search box shows an error instead of fetching.
                if (searchInput.getText().length() == 0) {
                    searchInput.setError(getString(R.string.txt_no_search_keywords));
                    searchInput.requestFocus();
                } else {
                    fetchResults();
                }
            }
        });
        // Sharing the invite is offered only to a logged-in user. For anyone else the tap does
        // nothing.
        inviteMerchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo user = UserStore.getInstance(getContext()).getLoggedInUser();
                if (user != null) {
                    String link = getString(R.string.txt_invite_merchant_2);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_invite_merchant));
                    share.putExtra(Intent.EXTRA_TEXT, link);
                    // createChooser makes the system show an app picker, titled with the invite
                    // text, on every tap.
                    startActivity(Intent.createChooser(share, getString(R.string.txt_invite_merchant)));
                }
            }
        });


        // Fills the location label and starts the first search when a location is known.
        restoreRecentLocation();
        return rootView;
    }


    /**
     * Opens LocationDialog with this fragment as its callback. Without an attached activity
     * nothing is shown.
     */
    private void showLocationPromptDialog() {
        Bundle bundle = new Bundle();
        LocationDialog locationDialog = new LocationDialog();
        locationDialog.setArguments(bundle);
        if (getActivity() != null) {
            // callback is assigned before show, so the dialog can report the chosen location back
            // to this fragment.
            locationDialog.callback = this;
            locationDialog.show(getActivity().getSupportFragmentManager(), "location");
        }
    }

    /**
     * Shows the refresh indicator, hides the keyboard, and starts a search only when online and
     * the query has at least one city.
     */
    public final void fetchResults() {
        // The indicator turns on first. The two refusal branches below turn it off again, and
        // after a search loadResultsFromDb turns it off.
        refreshLayout.setRefreshing(true);

        if (getActivity() != null) {
            try {
                // The keyboard is hidden from whichever view has focus. With no focused view it is
                // left as it is.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getActivity().getCurrentFocus();
                if (focus != null && imm != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getContext() != null) {
            if (AppUtils.isNetworkAvailable(getContext())) {
                if (searchRequest.cities != null && searchRequest.cities.length() > 0) {
                    // The task is given this fragment as its listener, along with the query as it
                    // stands now.
                    new SearchMerchantsTask(getContext(), this).execute(searchRequest);
                } else {
                    // With no city there is nothing to search, so the indicator stops here.
                    refreshLayout.setRefreshing(false);
                }
            } else {
                // Without a network the indicator is stopped here and the query is left unchanged.
                refreshLayout.setRefreshing(false);
                Toast.makeText(getContext(), getString(R.string.txt_network_err_1), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces the whole list with the search results joined to merchant rows on cataloguetoken,
     * then works out distances from the logged-in user.
     */
    public final void loadResultsFromDb() {
        results.clear();

        ArrayList<MerchantSummary> loaded = new ArrayList<>();
        // The join keeps only search results that have a matching merchant row. No ORDER BY is
        // given, so rows come in whatever order SQLite returns them.
        Cursor cursor = resultStore.dbHelper.getReadableDatabase()
                .rawQuery("SELECT * FROM searchresult_info JOIN merchant_info ON searchresult_info.cataloguetoken = merchant_info.cataloguetoken",
                        null);
        while (cursor.moveToNext()) {
            // Columns are looked up by name in the joined row. cataloguetoken appears in both
            // tables with equal values, so either copy gives the same token.
            String token = cursor.getString(cursor.getColumnIndex("cataloguetoken"));
            String imageName = cursor.getString(cursor.getColumnIndex("image_name"));
            String profile = cursor.getString(cursor.getColumnIndex("profile"));
            // favorite is stored as an integer, and only 1 counts as true.
            boolean favorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
            // Coordinates are read as whole numbers, scaled as shown in the distance step below.
            long latitude = cursor.getLong(cursor.getColumnIndex("latitude"));
            long longitude = cursor.getLong(cursor.getColumnIndex("longitude"));
            String rating = cursor.getString(cursor.getColumnIndex("rating"));
            // Name and address are not passed here. onUpdate later fills in any missing ones from
            // the merchant store.
            loaded.add(new MerchantSummary(token, imageName, profile, favorite, latitude, longitude, rating));
        }
        // The cursor is closed before the adapter is told about the new data.
        cursor.close();
        results.addAll(loaded);

        // The full redraw comes before distances are set, and each computed distance then triggers
        // its own row update.
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        if (results.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            UserInfo user = UserStore.getInstance(getContext()).getLoggedInUser();
            // -999 marks a missing coordinate. Distances are skipped without a user or with either
            // user coordinate missing.
            double currentLat = user != null ? user.latitude : -999;
            double currentLong = user != null ? user.longitude : -999;
            if (currentLat != -999 && currentLong != -999) {
                double mLong, mLat;
                for (MerchantSummary merchant : results) {
                    // The coordinates are scaled by 1E7, e.g. 125000000 / 1E7 = 12.5 degrees.
                    mLat = merchant.latitude;
                    mLong = merchant.longitude;
                    // A merchant with either coordinate equal to -999 keeps the distance its
                    // summary was built with.
                    if (mLat != -999 && mLong != -999) {
                        mLat = mLat / 1E7;
                        mLong = mLong / 1E7;
                        // The provider names given to Location are only labels. distanceTo uses
                        // just the latitude and longitude set here.
                        Location userLocation = new Location("A");
                        userLocation.setLatitude(currentLat);
                        userLocation.setLongitude(currentLong);
                        Location merchantLocation = new Location("B");
                        merchantLocation.setLatitude(mLat);
                        merchantLocation.setLongitude(mLong);
                        // distanceTo gives metres. The value is kept in distance, and
                        // onBindViewHolder divides it by 1000 to get kilometres.
                        float distance = userLocation.distanceTo(merchantLocation);
                        merchant.distance = distance;
                        // indexOf finds the row to redraw, so the new distance label appears.
                        adapter.notifyItemChanged(results.indexOf(merchant));
                    }
                }
            }
        }
    }

    /**
     * Search completion callback that rebuilds the list from the database.
     */
    @Override
    public void onComplete() {
        if (AppUtils.debugEnabled) {
            Log.d("SearchFragment", "Search result is updated");
        }
        loadResultsFromDb();
    }

    /**
     * A swipe-down refresh reruns the current query, with the same city and network checks as any
     * other fetch.
     */
    @Override
    public void onRefresh() {
        fetchResults();
    }

    /**
     * Keeps one row in step with a favourite change reported by the merchant store.
     */
    @Override
    public void onFavoriteChanged(String merchantId) {
        // An unknown merchant id makes the whole list reload from the database.
        MerchantSummary m = resultStore.getMerchantSummary(merchantId);
        if (m != null) {
            // indexOf compares with equals. A found entry is replaced by the store's fresh
            // summary, and only that row redraws.
            int index = results.indexOf(m);
            if (index >= 0 && index < results.size()) {
                results.set(index, m);
                adapter.notifyItemChanged(index);
            }
        } else {
            // The full reload also stops the refresh indicator and recomputes distances.
            loadResultsFromDb();
        }
    }

    /**
     * Fills in a missing firm name or address from the merchant store, then redraws all rows.
     */
    @Override
    public void onUpdate() {
        if (AppUtils.debugEnabled) {
            Log.d("SearchFragment", "profiles are updated");
        }
        // Entries are patched in place, so the list's size and order do not change.
        for (MerchantSummary result : results) {
            String name = result.firmName;
            String address = result.address;
            // Rows that already have both a name and an address are skipped, so later profile
            // changes do not overwrite them.
            if (name == null || address == null) {

                // A merchant missing from the store leaves the row's fields null. Its name then
                // shows as "loading..." and its address line stays hidden.
                Merchant merchant = resultStore.getMerchant(result.firmId);
                if (merchant != null) {
                    name = merchant.getFirmName();
                    StringBuilder addressBuilder = new StringBuilder();
                    if (merchant.profile != null) {
                        try {
                            // profile holds a JSON array of detail objects. A non-array string or
                            // an empty array throws JSONException, and the address then stays
                            // empty.
                            JSONArray addressJson = new JSONArray(merchant.profile);
                            // Only the first entry of the details array is used.
                            JSONObject jsonObject = addressJson.getJSONObject(0);
                            String address1 = null, address2 = null, city = null, state = null, pincode = null;
                            if (!jsonObject.isNull("address1")) {
                                address1 = jsonObject.getString("address1");
                            }
                            if (!jsonObject.isNull("address2")) {
                                address2 = jsonObject.getString("address2");
                            }
                            if (!jsonObject.isNull("city")) {
                                city = jsonObject.getString("city");
                            }
                            if (!jsonObject.isNull("state")) {
                                state = jsonObject.getString("state");
                            }

                            if (!jsonObject.isNull("pincode")) {
                                pincode = jsonObject.getString("pincode");
                            }

                            // Builds "address1, address2, city, state - pincode", skipping null
                            // parts, e.g. "A, B, City, State - 123456".
                            if (address1 != null) {
                                addressBuilder.append(address1);
                            }
                            if (address2 != null) {
                                addressBuilder.append(", ").append(address2);
                            }
                            if (city != null) {
                                addressBuilder.append(", ").append(city);
                            }
                            if (state != null) {
                                addressBuilder.append(", ").append(state);
                            }

                            if (pincode != null) {
                                addressBuilder.append(" - ").append(pincode);
                            }
                        } catch (JSONException e) {
                            if (AppUtils.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // When details are null or unparsable the address becomes "", which
                    // onBindViewHolder shows as a hidden address line.
                    address = addressBuilder.toString();
                    if (name != null) {
                        result.firmName = name;

                    }
                    if (address != null) {
                        result.address = address;

                    }
                }
            }
        }

        // One full redraw after the loop covers every row that changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the fragment's results list. It reads and formats each MerchantSummary field when a
     * row is bound.
     */
    public class MerchantAdapter extends RecyclerView.Adapter {

        // Owning fragment, used by the item click listeners
        public final MerchantListFragment fragment = MerchantListFragment.this;

        @Override
        public int getItemCount() {
            return results.size();
        }

        /**
         * Text, visibility and icons are set in both branches of each check below, so a recycled
         * row shows this merchant's values, not the previous one's.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ResultViewHolder viewHolder = (ResultViewHolder) holder;
            // Positions past the end of results leave the row as it was.
            if (position < results.size()) {
                MerchantSummary merchant = results.get(position);
                String firmName = merchant.firmName;
                String address = merchant.address;
                // The bitmap is requested from the summary on every bind. A null result selects
                // the placeholder below.
                Bitmap image = merchant.loadImage(getContext());
                String imageName = merchant.imageName;
                boolean isFavorite = merchant.favorite;
                // distance holds metres, e.g. 2350 m becomes 2.35 km.
                double distance = merchant.distance / 1000.0;
                double rating = merchant.averageRating;
                int ratingCount = merchant.ratingCount;
                // Uses the same -999 marker and 1E7 scale as loadResultsFromDb.
                double latitude = -999, longitude = -999;
                if (merchant.latitude != -999 && merchant.longitude != -999) {
                    latitude = merchant.latitude / 1E7;
                    longitude = merchant.longitude / 1E7;
                }

                // The map icon appears only when both coordinates are set. Its click opens a route
                // to that point.
                if (latitude != -999 && longitude != -999) {
                    viewHolder.mapIcon.setVisibility(View.VISIBLE);
                    viewHolder.mapIcon.setOnClickListener(new MerchantListMapClickListener(this, latitude, longitude));
                } else {
                    viewHolder.mapIcon.setVisibility(View.GONE);
                }
                // A missing name shows "loading..." until onUpdate fills it in and redraws the
                // list.
                if (firmName != null) {
                    viewHolder.firmNameView.setText(firmName);

                } else {
                    viewHolder.firmNameView.setText("loading...");

                }

                if (address != null && !address.isEmpty()) {
                    viewHolder.addressView.setText(address);
                    viewHolder.addressView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.addressView.setText("loading...");
                    viewHolder.addressView.setVisibility(View.GONE);
                }

                // Without a bitmap, the logo shows a placeholder drawable labelled with the firm
                // name and cannot be clicked.
                if (image != null) {
                    viewHolder.logoView.setImageBitmap(image);
                    viewHolder.logoView.setOnClickListener(new MerchantListLogoClickListener(this, imageName, firmName));
                    viewHolder.logoView.setClickable(true);
                } else {
                    LoadingPlaceholderDrawable placeholder = new LoadingPlaceholderDrawable(viewHolder.logoView.getResources());
                    // Both placeholder lines show the firm name, which may still be null before
                    // onUpdate runs.
                    placeholder.titleText = firmName;
                    placeholder.subtitleText = firmName;
                    viewHolder.logoView.setImageDrawable(null);
                    // The image drawable is cleared so that no old bitmap from a recycled row
                    // covers the placeholder background.
                    viewHolder.logoView.setBackground(placeholder);
                    viewHolder.logoView.setClickable(false);
                }
                // The heart is filled for favourites and outlined otherwise. The favourite click
                // listener flips the flag and redraws this row.
                if (isFavorite) {
                    viewHolder.favoriteIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart));
                } else {
                    viewHolder.favoriteIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_outline));
                }

                // More than 1 km shows kilometres, e.g. "2.4". Between 0 and 1 km shows metres,
                // e.g. 0.35 becomes "350.0". Exactly 1, 0 or less hides the label.
                if (distance > 1) {
                    viewHolder.distanceView.setText(getString(R.string.txt_distance_kms, distanceFormat.format(distance)));
                    viewHolder.distanceView.setVisibility(View.VISIBLE);
                } else if (distance < 1 && distance > 0) {
                    viewHolder.distanceView.setText(getString(R.string.txt_distance_meters, distanceFormat.format(distance * 1000)));
                    viewHolder.distanceView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.distanceView.setText("");
                    viewHolder.distanceView.setVisibility(View.GONE);
                }

                // The rating uses the same one-decimal format, e.g. 4.25 becomes "4.3", next to
                // its count.
                if (ratingCount > 0) {
                    viewHolder.ratingView.setText(getString(R.string.txt_rating, distanceFormat.format(rating), String.valueOf(ratingCount)));
                    // The star icon sits to the left of the rating text. With no ratings the icon
                    // is removed, so a recycled row does not keep it.
                    viewHolder.ratingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, 0, 0);
                } else {
                    viewHolder.ratingView.setText(getString(R.string.txt_no_rating));
                    viewHolder.ratingView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Click listeners are set again on every bind so a recycled row acts on its
                // current merchant.
                viewHolder.favoriteIcon.setOnClickListener(new MerchantListFavoriteClickListener(this, merchant));
                // A tap on the row outside its clickable icons opens the catalogue for this
                // merchant.
                viewHolder.itemView.setOnClickListener(new MerchantListCatalogueClickListener(this, merchant));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_item, parent, false);
            return new ResultViewHolder(view);
        }

        /**
         * Caches the row's child views, so binding does no view lookups.
         */
        public class ResultViewHolder extends RecyclerView.ViewHolder {

            public final TextView firmNameView;
            public final TextView addressView;
            public final TextView distanceView;
            public final android.widget.ImageView favoriteIcon;
            public final RoundedImageView logoView;
            public final TextView ratingView;
            public final ImageView mapIcon;

            public ResultViewHolder(View parent) {
                super(parent);
                firmNameView = parent.findViewById(R.id.firmname);
                addressView = parent.findViewById(R.id.address);
                distanceView = parent.findViewById(R.id.distance);
                logoView = parent.findViewById(R.id.logo);
                favoriteIcon = parent.findViewById(R.id.favorite);
                mapIcon = parent.findViewById(R.id.map);
                ratingView = parent.findViewById(R.id.rating);

            }
        }
    }
}
