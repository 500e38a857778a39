package com.lorverex.momocart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lorverex.momocart.activities.CartActivity;
import com.lorverex.momocart.activities.ProductCatalogueActivity;
import com.lorverex.momocart.services.SyncDataService;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.cart.MerchantProfileFetcher;
import app.cart.RestUtil;
import app.cart.SignInWithFirebaseTask;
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
import app.model.Address2;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import stub.server.CartServerStandIn;

/**
 * Plays the app's host in tests: the shop server (the stand-in, on the port the build reserved, which
 * the system property cart.server points the app at), the job scheduler that runs queued
 * SyncDataService work, and the main looper while background work finishes.
 */
public final class Host {

    private static CartServerStandIn server;

    private Host() {
    }

    /** Starts the server stand-in once per JVM. */
    private static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        try {
            server = CartServerStandIn.start(Integer.getInteger("standin.port"));
        } catch (BindException startedByAnotherSandbox) {
            // another Robolectric sandbox of this JVM started it already
        }
    }

    /**
     * Forgets the app's process-wide singletons, so that each test starts like a new process on
     * Robolectric's fresh application, and starts the server stand-in. Call it first in @Before.
     */
    public static void reset() throws Exception {
        for (Class<?> singleton : new Class<?>[]{PreferenceInfo.class, SearchListInfo.class, UserStore.class,
                CategoryDao.class, DatabaseHelper.class, InvoiceDao.class, AddressStore.class, ImageStore.class,
                ApiProfileDao.class, ProductImageInfo.class, NotificationStore.class, MerchantStore.class,
                ProdImgStatusInfo.class, CartStore.class, OrdersInfo.class, RestUtil.class}) {
            singleton.getField("instance").set(null, null);
        }
        FirebaseAuth.getInstance().signOut();
        RecordingJobScheduler.work.clear();
        startServer();
    }

    /** Idles the main looper until done answers true; fails after 20 seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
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
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Signs a phone number in through the app's own request, as after the sign-in screen. */
    public static boolean signIn(Context context, String phoneNumber) {
        final Boolean[] result = new Boolean[1];
        new SignInWithFirebaseTask(context, (success, lastError) -> result[0] = success)
                .execute(CartServerStandIn.ID_TOKEN_PREFIX + phoneNumber);
        await(() -> result[0] != null);
        return result[0];
    }

    /** A seller-side change on the server stand-in (path such as "orderstate"); returns last_error. */
    public static int seller(Context context, String path, String... namesAndValues) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        String url = System.getProperty("cart.server") + "standin/seller/" + path;
        JSONArray answer = RestUtil.getInstance(context).postForm(context, url, form);
        return answer.getJSONObject(0).getInt("last_error");
    }

    /** Stores the shops' merchant rows through the app's getmerchantprofile request, as a search does. */
    public static void merchants(Context context, String... catalogueTokens) {
        JSONArray tokens = new JSONArray();
        for (String token : catalogueTokens) {
            tokens.put(token);
        }
        Thread worker = new Thread(() -> new MerchantProfileFetcher(context).syncProfiles(tokens));
        worker.start();
        await(() -> !worker.isAlive());
    }

    /** Opens the shop's catalogue, types each product's name in its search box and taps add to cart. */
    public static void addToCart(String catalogueToken, String... productNames) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductCatalogueActivity.class)
                .putExtra("token", catalogueToken);
        ActivityController<ProductCatalogueActivity> controller = Robolectric.buildActivity(ProductCatalogueActivity.class, intent).setup();
        ProductCatalogueActivity catalogue = controller.get();
        await(() -> catalogue.cart != null);
        for (String name : productNames) {
            ((EditText) catalogue.findViewById(R.id.search)).setText(name);
            catalogue.recyclerView.measure(0, 0);
            catalogue.recyclerView.layout(0, 0, 1080, 1920);
            catalogue.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_to_cart).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    /**
     * Puts the products in the cart through the catalogue and places the cart's orders through the cart's
     * place-order dialog, with a saved address. Each shop in the cart must offer one delivery option only.
     */
    public static void placeOrder(Context context, String catalogueToken, String... productNames) {
        addToCart(catalogueToken, productNames);
        AddressStore addresses = AddressStore.getInstance(context);
        if (addresses.getAllAddresses().isEmpty()) {
            ArrayList<Address2> address = new ArrayList<>();
            address.add(new Address2("home", "Home", "1 Main Street", null, "Pune", "Maharashtra", "India", "411004", "+919800000000", null, 0));
            addresses.saveAddresses(address);
        }
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class).setup();
        CartActivity cart = controller.get();
        await(() -> !cart.cartItems.isEmpty());
        cart.findViewById(R.id.place_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlaceOrderDialog dialog = (PlaceOrderDialog) cart.getSupportFragmentManager().findFragmentByTag("order_place");
        dialog.getDialog().findViewById(R.id.btn_place).performClick();
        await(cart::isFinishing);
        controller.pause().stop().destroy();
    }

    /** Runs the SyncDataService work queued since the last call, as the job scheduler would. */
    public static void runQueuedSync() throws Exception {
        List<Intent> work = new ArrayList<>(RecordingJobScheduler.work);
        RecordingJobScheduler.work.clear();
        SyncDataService service = Robolectric.buildService(SyncDataService.class).create().get();
        Method onHandleWork = SyncDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (Intent intent : work) {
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
        for (Intent intent : RecordingJobScheduler.work) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * ResultReceiver as Android runs it: send() posts onReceiveResult to the receiver's Handler (Robolectric's
     * own shadow calls it at once on the sender's thread). Use with @Config(shadows = ...).
     */
    @Implements(android.os.ResultReceiver.class)
    public static class PostingResultReceiver {
    }

    /** Keeps the work that JobIntentService.enqueueWork hands the job scheduler. Use with @Config(shadows = ...). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }
}
