/*
 * Runs each SyncDataService action through enqueueSync and Host.runQueuedSync and checks local
 * tables and preferences around it. Between syncs, rows are deleted or changed straight through
 * the writable database, so a GET action can only pass by bringing them back. sync() attaches a
 * ResultReceiver under the Receiver extra that adds the action's short name to answered. The final
 * asserts compare answered with the actions run, in order. SET_PREFERENCES, queued by the app when
 * a preference is written, carries no such receiver and so never appears in answered.
 */
package com.lorverex.momocart.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.database.AddressStore;
import app.database.DatabaseHelper;
import app.database.ImageStore;
import app.database.MerchantStore;
import app.database.PreferenceInfo;
import app.model.UserAddress;
import app.model.OrderRequest;
import app.model.ImageEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 8, job 5: each action of the background sync against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingJobScheduler.class)
public class SyncDataServiceTest {

    private Context context;
    private SQLiteDatabase db;
    /**
     * Short action names in the order their results arrived. JUnit builds a new instance per test,
     * so each test starts with an empty list.
     */
    private final List<String> answered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** Queues the action as the app does, with a "Receiver" that notes the answer, and runs it. */
    private void sync(String action, String... merchantTokens) throws Exception {
        final String name = action;
        Intent intent = new Intent(context, SyncDataService.class).setAction("com.lorverex.momocart.services.action." + action)
                .putExtra("Receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // The result code is not read, so an action counts as answered whatever
                        // code it sends.
                        answered.add(name);
                    }
                });
        // merchant_tokens is set only when tokens are given, so the other actions get no such
        // extra.
        if (merchantTokens.length > 0) {
            intent.putStringArrayListExtra("merchant_tokens", new ArrayList<>(Arrays.asList(merchantTokens)));
        }
        SyncDataService.enqueueSync(context, intent);
        Host.runQueuedSync();
    }

    @Test
    public void addressesAndBackedUpPreferencesGoToTheServerAndComeBack() throws Exception {
        assertTrue(Host.signIn(context, "+919880500001"));
        AddressStore addresses = AddressStore.getInstance(context);
        addresses.saveAddresses(new ArrayList<>(Collections.singletonList(new UserAddress("addr-0001", "Home", "12 Hill Road", "",
                "Pune", "Maharashtra", "India", "411001", "+919880500001", "Asha", 0))));
        sync("UPLOAD_USER_ADDRESSES");
        // After the upload, the local address row is expected with status 1.
        assertEquals(1, Host.rows(context, "user_address_info", "addresstoken = ? AND status = 1", "addr-0001"));

        // Emptying the table means only GET_USER_ADDRESSES can bring addr-0001 back.
        db.delete("user_address_info", null, null);
        sync("GET_USER_ADDRESSES");
        assertNotNull(addresses.getAddress("addr-0001"));

        // The address is marked with status 2 before DELETE_USER_ADDRESS runs; afterwards no
        // address rows may remain.
        addresses.updateStatus("addr-0001", 2);
        sync("DELETE_USER_ADDRESS");
        assertEquals(0, Host.rows(context, "user_address_info", null));

        // pref_language is a priority preference: writing it queues SET_PREFERENCES; pref_default_address is only backed up
        PreferenceInfo prefs = PreferenceInfo.getInstance(context);
        prefs.putString(context, context.getString(R.string.pref_default_address), "addr-0002");
        prefs.putString(context, context.getString(R.string.pref_language), "en");
        // Only the pref_language write queues a sync, so the queue holds exactly one
        // SET_PREFERENCES.
        assertEquals(Collections.singletonList("com.lorverex.momocart.services.action.SET_PREFERENCES"), Host.queuedSyncActions());
        Host.runQueuedSync();
        // Neither key may be left at status 0 after the run. This shows SET_PREFERENCES handled
        // the backed-up default address as well as the key that queued it.
        assertEquals(0, Host.rows(context, "preference_info", "status = 0 AND key IN (?, ?)",
                context.getString(R.string.pref_default_address), context.getString(R.string.pref_language)));

        // Both keys are removed locally, so GET_PREFERENCES must restore addr-0002 and en from the
        // server.
        db.delete("preference_info", "key IN (?, ?)", new String[]{context.getString(R.string.pref_default_address), context.getString(R.string.pref_language)});
        sync("GET_PREFERENCES");
        assertEquals("addr-0002", prefs.getString(context.getString(R.string.pref_default_address), null));
        assertEquals("en", prefs.getString(context.getString(R.string.pref_language), null));
        assertEquals(Arrays.asList("UPLOAD_USER_ADDRESSES", "GET_USER_ADDRESSES", "DELETE_USER_ADDRESS", "GET_PREFERENCES"), answered);
    }

    @Test
    public void favouritesProfilesReferralOrdersAndPendingImages() throws Exception {
        assertTrue(Host.signIn(context, "+919880500002"));
        MerchantStore merchants = MerchantStore.getInstance(context);
        sync("GET_MERCHANT_PROFILES", "7Weo1Qe8Zo2S");
        assertNotNull(merchants.getMerchant("7Weo1Qe8Zo2S"));

        merchants.setFavorite("7Weo1Qe8Zo2S");
        sync("ADD_FAVORITE");
        // After ADD_FAVORITE, the merchant row is expected with merchant_status 0.
        assertEquals(1, Host.rows(context, "merchant_info", "cataloguetoken = ? AND merchant_status = 0", "7Weo1Qe8Zo2S"));
        // Clearing every favorite flag means only GET_FAV_MERCHANTS can set the flag back to 1.
        db.execSQL("UPDATE merchant_info SET favorite = 0");
        sync("GET_FAV_MERCHANTS");
        assertEquals(1, Host.rows(context, "merchant_info", "cataloguetoken = ? AND favorite = 1", "7Weo1Qe8Zo2S"));

        merchants.removeFavorite("7Weo1Qe8Zo2S");
        sync("REMOVE_FAVORITE");
        sync("GET_FAV_MERCHANTS");
        // After REMOVE_FAVORITE, a fresh fetch must not bring the favorite back, and the row must
        // keep merchant_status 0.
        assertEquals(1, Host.rows(context, "merchant_info", "cataloguetoken = ? AND favorite = 0 AND merchant_status = 0", "7Weo1Qe8Zo2S"));

        PreferenceInfo prefs = PreferenceInfo.getInstance(context);
        prefs.putString(context, context.getString(R.string.pref_referred_token), "Bn4Ty7Ui1Op0");
        sync("SYNC_REFERRAL");
        assertNotNull(merchants.getMerchant("Bn4Ty7Ui1Op0"));
        // SYNC_REFERRAL must both fetch the referred shop's profile and clear the preference.
        assertNull(prefs.getString(context.getString(R.string.pref_referred_token), null));

        assertTrue(Host.sendOrder(context, new OrderRequest("Pk3Lm9Qa2Xs7",
                new JSONArray().put(new JSONObject().put("itemtoken", "SB-P-BUN").put("qty", 3)), 30, "INR", false, null, null, null)));
        // The orders table is emptied, so one row afterwards means GET_ORDERS fetched the order
        // sent above.
        db.delete("orders_info", null, null);
        sync("GET_ORDERS");
        assertEquals(1, Host.rows(context, "orders_info", null));

        // an image whose download failed a day ago is fetched again by the full sync
        ImageStore.getInstance(context).saveImage(new ImageEntry("logo_brown.png", false, "png", null,
                System.getProperty("cart.server") + "images/logo_brown.png", 0));
        sync("SYNC_ALL");
        assertTrue(Host.downloaded(context, "logo_brown.png"));
        assertTrue(new File(context.getFilesDir(), context.getString(R.string.img_dir) + "/logo_brown.png").isFile());
        assertEquals(Arrays.asList("GET_MERCHANT_PROFILES", "ADD_FAVORITE", "GET_FAV_MERCHANTS", "REMOVE_FAVORITE",
                "GET_FAV_MERCHANTS", "SYNC_REFERRAL", "GET_ORDERS", "SYNC_ALL"), answered);

        // an orders fetch the server refuses leaves the sync mark for the next one
        String mark = context.getString(R.string.pref_last_sync_get_orders);
        prefs.putLong(context, mark, 1000);
        // Every stored session token is overwritten so the orders call fails. The mark set to 1000
        // just before must then stay unchanged.
        db.execSQL("UPDATE user_info SET token = ?", new Object[]{"not-a-session"});
        sync("GET_ORDERS");
        assertEquals(1000, prefs.getLong(mark, 0));
    }
}
