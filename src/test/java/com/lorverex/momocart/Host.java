/*
 * Test harness that every test class shares; it plays the device and the server around the app.
 * reset gives each test a fresh start, await lets background work and main-looper callbacks
 * finish, and the other helpers drive the app's own tasks, screens and SyncDataService work the
 * way a user and the system would. RecordingJobScheduler keeps the work queued through
 * JobIntentService until runQueuedSync runs it, and DeviceGeocoder answers the addresses that
 * deviceAt sets. Both lists are static and reset clears them.
 */
package com.lorverex.momocart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.SignInStandInActivity;

import com.lorverex.momocart.activities.CartActivity;
import com.lorverex.momocart.activities.HomeActivity;
import com.lorverex.momocart.activities.ProductCatalogueActivity;
import com.lorverex.momocart.services.SyncDataService;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.callbacks.CartLoaderThread;
import app.cart.MerchantProfileFetcher;
import app.cart.PlaceOrderTask;
import app.cart.RestUtil;
import app.cart.SignInWithFirebaseTask;
import app.cart.UpdateUserDataTask;
import app.cart.UserDetailsTask;
import app.database.AddressStore;
import app.database.ApiProfileDao;
import app.database.CartStore;
import app.database.CategoryDao;
import app.database.DatabaseHelper;
import app.database.ImageStore;
import app.database.InvoiceDao;
import app.database.MerchantStore;
import app.database.NotificationStore;
import app.database.OrdersInfo;
import app.database.PreferenceInfo;
import app.database.ProdImgStatusInfo;
import app.database.ProductImageInfo;
import app.database.SearchListInfo;
import app.database.UserStore;
import app.dialogs.PlaceOrderDialog;
import app.model.UserAddress;
import app.model.Order;
import app.model.OrderRequest;
import app.model.UserInfo;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobScheduler;

import stub.server.CartServerStandIn;

/**
 * Plays the app's host in tests: the shop server (the stand-in, on the port the build reserved, which
 * the system property cart.server points the app at), the job scheduler that runs queued
 * SyncDataService work, and the main looper while background work finishes.
 */
public final class Host {

    /**
     * Static per class loader: each Robolectric sandbox has its own copy, so it is null in every
     * new sandbox even when the port is already served.
     */
    private static CartServerStandIn server;

    private Host() {
    }

    /** Starts the server stand-in once per JVM. */
    private static synchronized void startServer() throws Exception {
        // A sandbox that already started the server skips starting it.
        if (server != null) {
            return;
        }
        // When the bind fails, server stays null, so each later call in this sandbox tries again
        // and lands in the catch again.
        try {
            // The port comes from the standin.port property; Integer.getInteger gives null when
            // that property is unset.
            server = CartServerStandIn.start(Integer.getInteger("standin.port"));
        } catch (BindException startedByAnotherSandbox) {
            // another Robolectric sandbox of this JVM started it already
        }
    }

    /** Whether a thread other than this one still runs the app's code (background work an earlier test left). */
    private static boolean appCodeRunsElsewhere() {
        // Reads every live thread's stack; the current thread is skipped because the test itself
        // runs app code.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                // Any frame in the app's packages counts, including Host's own lambdas running on
                // worker threads.
                if (frame.getClassName().startsWith("app.") || frame.getClassName().startsWith("com.lorverex.momocart.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Forgets the app's process-wide singletons, so that each test starts like a new process on
     * Robolectric's fresh application, and starts the server stand-in. Call it first in @Before.
     * Background work an earlier test left running ends first: it would otherwise make the singletons
     * again on that test's application.
     */
    public static void reset() throws Exception {
        await(() -> !appCodeRunsElsewhere());
        for (Class<?> singleton : new Class<?>[]{PreferenceInfo.class, SearchListInfo.class, UserStore.class,
                CategoryDao.class, DatabaseHelper.class, InvoiceDao.class, AddressStore.class, ImageStore.class,
                ApiProfileDao.class, ProductImageInfo.class, NotificationStore.class, MerchantStore.class,
                ProdImgStatusInfo.class, CartStore.class, OrdersInfo.class, RestUtil.class}) {
            // Each listed class needs a public static field named instance, or getField throws and
            // the test fails in @Before.
            singleton.getField("instance").set(null, null);
        }
        // Signs FirebaseAuth out so no signed-in user carries over.
        FirebaseAuth.getInstance().signOut();
        // Clears the recorded work and the geocoder answers, which are static and would otherwise
        // outlive the test.
        RecordingJobScheduler.work.clear();
        DeviceGeocoder.addresses.clear();
        startServer();
    }

    /** Idles the main looper until done answers true; fails after 60 seconds (a slow machine's first requests). */
    public static void await(BooleanSupplier done) {
        // The deadline is 60000 ms from now; with 20 ms sleeps between checks, that allows at most
        // about 3000 checks.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check runs the callbacks that background threads posted to the
            // main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the deadline, so a condition that became true at the very end still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Signs a phone number in through the app's own request, as after the sign-in screen. */
    public static boolean signIn(Context context, String phoneNumber) {
        // A one-element array lets the callback store the result; null means the callback has not
        // run yet.
        final Boolean[] result = new Boolean[1];
        new SignInWithFirebaseTask(context, (success, lastError) -> result[0] = success)
                .execute(CartServerStandIn.ID_TOKEN_PREFIX + phoneNumber);
        await(() -> result[0] != null);
        // Unboxing is reached only after await has seen a value, since otherwise await's assertion
        // has already failed.
        return result[0];
    }

    /** Reads the signed-in user back from the server through the app's UserDetailsTask; returns its success. */
    public static boolean fetchUserDetails(Context context, int[] lastError) {
        final Boolean[] result = new Boolean[1];
        new UserDetailsTask(context, (success, code) -> {
            // The error code is stored before success, and await watches only success.
            lastError[0] = code;
            result[0] = success;
        }).execute();
        await(() -> result[0] != null);
        return result[0];
    }

    /** Sends the order through the app's PlaceOrderTask, as the place-order dialog does; returns its success. */
    public static boolean sendOrder(Context context, OrderRequest order) {
        final Boolean[] placed = new Boolean[1];
        new PlaceOrderTask(context, (success, lastError) -> placed[0] = success).execute(order);
        await(() -> placed[0] != null);
        return placed[0];
    }

    /** A form POST of the names and values through the app's RestUtil; returns the server's answer. */
    public static JSONArray postForm(Context context, String url, String... namesAndValues) throws Exception {
        Map<String, String> form = new HashMap<>();
        // Arguments are read as name, value pairs: ("token", t) becomes {token=t}. A repeated name
        // keeps its last value, and an odd count throws.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return RestUtil.getInstance(context).postForm(context, url, form);
    }

    /** A seller-side change on the server stand-in (path such as "orderstate"); returns last_error. */
    public static int seller(Context context, String path, String... namesAndValues) throws Exception {
        // cart.server must end with a slash, because the path is appended to it directly.
        String url = System.getProperty("cart.server") + "standin/seller/" + path;
        // The outcome of the change is the last_error of the first object in the answer.
        return postForm(context, url, namesAndValues).getJSONObject(0).getInt("last_error");
    }

    /** Gives the signed-in user a name and city through the app's UpdateUserDataTask, as onboarding does. */
    public static void saveNameAndCity(Context context, String name, String city) {
        // Changes the stored user object in place and sends it whole, so every other field goes
        // out unchanged.
        UserInfo user = UserStore.getInstance(context).getLoggedInUser();
        user.name = name;
        user.city = city;
        final Boolean[] saved = new Boolean[1];
        new UpdateUserDataTask(context, user, (success, lastError) -> saved[0] = success).execute();
        await(() -> saved[0] != null);
        // Fails the test if the server refuses the update.
        assertTrue(saved[0]);
    }

    /**
     * Answers the sign-in screen the activity started for a result, as the user would: types the phone
     * number and presses OK, or presses cancel when phoneNumber is null; then hands its result back.
     */
    public static void answerSignIn(Activity activity, String phoneNumber) {
        // Takes the pending start-for-result request; the sign-in screen is built from a copy of
        // its intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SignInStandInActivity screen = Robolectric.buildActivity(SignInStandInActivity.class, new Intent(request.intent)).setup().get();
        if (phoneNumber == null) {
            screen.cancelButton.performClick();
        } else {
            screen.phoneNumberInput.setText(phoneNumber);
            screen.okButton.performClick();
        }
        // The screen's result code and data go back to the activity as if the screen had finished.
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The class name of the next activity the activity started. */
    public static String nextScreen(Activity activity) {
        // Consumes the started-activity record, so a second call sees the next started activity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The activity's fragment of the type (such as a home tab); fails when there is none. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Only the fragments of the activity's own manager are searched, and the first match wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The list's row at the position, bound and laid out as on screen once the looper has run. */
    public static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1080 by 5000 pixel measure and layout makes RecyclerView bind its rows; only
        // rows that fit within 5000 pixels get a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the view's TextView with this id. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The user taps into the field (Robolectric's activity reports its focus from its shadow). */
    public static void focus(Activity activity, EditText field) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
    }

    /** The stored order placed with the shop of this catalogue token. */
    public static Order orderOf(Context context, String catalogueToken) {
        for (Order order : OrdersInfo.getInstance(context).getAllOrders()) {
            // Returns the first stored order with the token; no match fails the test with the
            // token as the message.
            if (order.catalogueToken.equals(catalogueToken)) {
                return order;
            }
        }
        throw new AssertionError(catalogueToken);
    }

    /** The number of rows of the app's table that match where (null: all). */
    public static long rows(Context context, String table, String where, String... args) {
        // Counts rows in the app's helper database; where and args are passed straight to the
        // query.
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getReadableDatabase(), table, where, args);
    }

    /** Whether the app's image store has the image marked downloaded (its file is then complete). */
    public static boolean downloaded(Context context, String imageName) {
        // Exactly one matching row counts as downloaded.
        return rows(context, "image_info", "image_name = ? AND downloaded = 1", imageName) == 1;
    }

    /**
     * Puts the device at a place: location permission granted, GPS on with the place as its last known
     * location, and the device's geocoder (DeviceGeocoder) answering this address for it.
     */
    public static void deviceAt(Context context, double latitude, double longitude, String addressLine,
                                String locality, String adminArea, String countryName, String postalCode) {
        // The permission is granted on the application, whatever context is passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, addressLine);
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        address.setCountryName(countryName);
        address.setPostalCode(postalCode);
        // Adds to the shared list without clearing it, so places set during one test add up until
        // reset.
        DeviceGeocoder.addresses.add(address);
    }

    /** Opens the home screen with the recent location (the search tab's city; none when null). */
    public static HomeActivity openHomeIn(Context context, String recentLocation) {
        if (recentLocation != null) {
            // Written before the activity is built, so the search tab finds it when it is created.
            PreferenceInfo.getInstance(context).putString(context, context.getString(R.string.pref_recent_location), recentLocation);
        }
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Stores the shops' merchant rows through the app's getmerchantprofile request, as a search does. */
    public static void merchants(Context context, String... catalogueTokens) {
        JSONArray tokens = new JSONArray();
        for (String token : catalogueTokens) {
            tokens.put(token);
        }
        // The profile sync runs on its own thread while await keeps the main looper running; the
        // method returns once that thread ends.
        Thread worker = new Thread(() -> new MerchantProfileFetcher(context).syncProfiles(tokens));
        worker.start();
        await(() -> !worker.isAlive());
    }

    /** Opens the shop's catalogue and waits until its products are listed (the catalogue's spinner is gone). */
    public static ActivityController<ProductCatalogueActivity> openCatalogue(String catalogueToken) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductCatalogueActivity.class)
                .putExtra("token", catalogueToken);
        ActivityController<ProductCatalogueActivity> controller = Robolectric.buildActivity(ProductCatalogueActivity.class, intent).setup();
        ProductCatalogueActivity catalogue = controller.get();
        // The catalogue's cart being set and its progress dialog being hidden mark the products as
        // loaded.
        await(() -> catalogue.cart != null && !catalogue.progressDialog.isShowing());
        return controller;
    }

    /** Opens the shop's catalogue, types each product's name in its search box and taps add to cart. */
    public static void addToCart(String catalogueToken, String... productNames) {
        ActivityController<ProductCatalogueActivity> controller = openCatalogue(catalogueToken);
        ProductCatalogueActivity catalogue = controller.get();
        // Searching by name puts the product in row 0, which the add-to-cart tap uses; if the name
        // matches a different product first, that product is added instead.
        for (String name : productNames) {
            ((EditText) catalogue.findViewById(R.id.search)).setText(name);
            row(catalogue.recyclerView, 0).findViewById(R.id.add_to_cart).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so posted cart updates run, then takes the catalogue through pause, stop and
        // destroy.
        controller.pause().stop().destroy();
    }

    /** Waits until the cart screen's CartLoaderThread has ended, then runs the list and totals update it posted. */
    public static void awaitCartLoaded() {
        // Loading is done when no live thread is a CartLoaderThread.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof CartLoaderThread));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the products in the cart through the catalogue and places the cart's orders through the cart's
     * place-order dialog, with a saved address. Each shop in the cart must offer one delivery option only.
     */
    public static void placeOrder(Context context, String catalogueToken, String... productNames) {
        addToCart(catalogueToken, productNames);
        AddressStore addresses = AddressStore.getInstance(context);
        // A default home address is saved only when the user has none, so an address saved earlier
        // is kept.
        if (addresses.getAllAddresses().isEmpty()) {
            ArrayList<UserAddress> address = new ArrayList<>();
            address.add(new UserAddress("home", "Home", "1 Main Street", null, "Pune", "Maharashtra", "India", "411004", "+919800000000", null, 0));
            addresses.saveAddresses(address);
        }
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class).setup();
        CartActivity cart = controller.get();
        awaitCartLoaded();
        cart.findViewById(R.id.place_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by the tag order_place once the looper has shown it.
        PlaceOrderDialog dialog = (PlaceOrderDialog) cart.getSupportFragmentManager().findFragmentByTag("order_place");
        dialog.getDialog().findViewById(R.id.btn_place).performClick();
        // The cart activity finishing marks the orders as placed.
        await(cart::isFinishing);
        controller.pause().stop().destroy();
    }

    /** Runs the SyncDataService work queued since the last call, as the job scheduler would. */
    public static void runQueuedSync() throws Exception {
        // Takes a copy and clears the list, so work queued during this run waits for the next
        // call.
        List<Intent> work = new ArrayList<>(RecordingJobScheduler.work);
        RecordingJobScheduler.work.clear();
        // One created service handles every intent in the batch.
        SyncDataService service = Robolectric.buildService(SyncDataService.class).create().get();
        // Found with getDeclaredMethod and made accessible, so it can be called whatever its
        // visibility.
        Method onHandleWork = SyncDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (Intent intent : work) {
            // Each intent runs on its own thread, one after another; the next starts only after
            // await sees the previous one end, with the main looper idled in between.
            Thread worker = new Thread(() -> {
                try {
                    onHandleWork.invoke(service, intent);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            await(() -> !worker.isAlive());
        }
    }

    /** The actions queued for SyncDataService and not yet run. */
    public static List<String> queuedSyncActions() {
        List<String> actions = new ArrayList<>();
        // Actions are listed in the order they were queued.
        for (Intent intent : RecordingJobScheduler.work) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * ResultReceiver as Android runs it: send() posts onReceiveResult to the receiver's Handler (Robolectric's
     * own shadow calls it at once on the sender's thread); this shadow implements nothing, so Android's own
     * code runs. Use with @Config(shadows = ...).
     */
    @Implements(android.os.ResultReceiver.class)
    public static class PostingResultReceiver {
    }

    /**
     * The device's geocoder backend: every Geocoder the app makes answers the addresses set for a location
     * (Robolectric's own answers per instance). Filled by deviceAt; use with @Config(shadows = ...).
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so every Geocoder instance reads the same addresses.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address address : addresses) {
                // Coordinates must match exactly; with two addresses at one point and maxResults
                // 1, only the first one added is returned.
                if (address.getLatitude() == latitude && address.getLongitude() == longitude && found.size() < maxResults) {
                    found.add(address);
                }
            }
            return found;
        }
    }

    /** Keeps the work that JobIntentService.enqueueWork hands the job scheduler. Use with @Config(shadows = ...). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Kept in enqueue order; reset and runQueuedSync clear it.
         */
        static final List<Intent> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Records the intent, then lets the parent shadow enqueue the work as it normally
            // would.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }
}
