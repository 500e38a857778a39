/*
 * Clicks every button of DebugActivity in turn and checks what each one causes: a toast, a stored
 * preference, table rows, or a queued sync action. Host.RecordingJobScheduler queues sync jobs
 * instead of running them, so clickForSync can check that exactly one action was queued before
 * Host.runQueuedSync carries it out. The order of clicks matters: the sign-in comes first, and
 * later requests run as the signed-in user whose telephone the second screen changes.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import java.util.Collections;

import app.database.MerchantStore;
import app.database.PreferenceInfo;
import app.database.UserStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, job 6: every button of the debug screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingJobScheduler.class)
public class DebugActivityTest {

    /**
     * Prefix of the sync action names. The suffix passed to clickForSync completes the name.
     */
    private static final String ACTION = "com.lorverex.momocart.services.action.";

    private Context context;
    private DebugActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** Clicks the button and waits for the toast it shows. */
    private void clickForToast(int button, String toast) {
        // The count is read before the click, so an identical earlier toast cannot satisfy the
        // wait.
        int before = ShadowToast.shownToastCount();
        activity.findViewById(button).performClick();
        Host.await(() -> ShadowToast.shownToastCount() > before);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the button, checks the sync action it queues and runs it. */
    private void clickForSync(int button, String action) throws Exception {
        activity.findViewById(button).performClick();
        // singletonList requires that the click queued exactly one action, this one, and nothing
        // else.
        assertEquals(Collections.singletonList(ACTION + action), Host.queuedSyncActions());
        Host.runQueuedSync();
    }

    /** Clicks the button, answers the sign-in stand-in with the number and waits for the toast. */
    private void signInScreen(int button, String phoneNumber, String toast) {
        activity.findViewById(button).performClick();
        // The count is read after the click but before the answer, because the toast only follows
        // the answered sign-in.
        int before = ShadowToast.shownToastCount();
        Host.answerSignIn(activity, phoneNumber);
        Host.await(() -> ShadowToast.shownToastCount() > before);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachButtonRunsItsRequest() throws Exception {
        activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        PreferenceInfo prefs = PreferenceInfo.getInstance(context);

        signInScreen(R.id.sign_in, "+919880600001", context.getString(R.string.txt_sign_in_success));
        signInScreen(R.id.update_telephone, "+919880600002", context.getString(R.string.txt_update_telephone_success));
        assertEquals("+919880600002", UserStore.getInstance(context).getLoggedInUser().telephone);

        clickForToast(R.id.update_user, context.getString(R.string.txt_update_user_success));
        assertEquals("Test User", UserStore.getInstance(context).getLoggedInUser().name);
        clickForToast(R.id.get_user_details, "got user's data");

        activity.findViewById(R.id.version_expiry).performClick();
        // the task writes both flags from its background thread, pref_set_time first
        Host.await(() -> Host.rows(context, "preference_info", "key IN (?, ?)",
                context.getString(R.string.pref_set_time), context.getString(R.string.pref_must_upgrade)) == 2);
        // The default of true means this passes only if the flag was actually stored as false.
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_must_upgrade), true));

        // A push token is stored first so that the update button has a token to send. Its success
        // is seen as pref_is_gcm_sent turning true.
        prefs.putString(context, context.getString(R.string.pref_gcm_token), "fcm-token-0601");
        activity.findViewById(R.id.update_gcm).performClick();
        Host.await(() -> prefs.getBoolean(context.getString(R.string.pref_is_gcm_sent), false));

        clickForSync(R.id.add_user_address, "UPLOAD_USER_ADDRESSES");
        assertEquals(1, Host.rows(context, "user_address_info", "status = 1"));
        clickForSync(R.id.get_addresses, "GET_USER_ADDRESSES");
        clickForSync(R.id.delete_address, "DELETE_USER_ADDRESS");
        clickForSync(R.id.get_prefs, "GET_PREFERENCES");
        clickForSync(R.id.set_prefs, "SET_PREFERENCES");
        clickForSync(R.id.get_merchant_profiles, "GET_MERCHANT_PROFILES");
        assertNotNull(MerchantStore.getInstance(context).getMerchant("7Weo1Qe8Zo2S"));
        clickForSync(R.id.add_fav, "ADD_FAVORITE");
        assertEquals(1, Host.rows(context, "merchant_info", "favorite = 1 AND merchant_status = 0"));
        clickForSync(R.id.get_fav_merchants, "GET_FAV_MERCHANTS");
        clickForSync(R.id.remove_fav, "REMOVE_FAVORITE");
        assertEquals(1, Host.rows(context, "merchant_info", "favorite = 0 AND merchant_status = 0"));
        clickForSync(R.id.get_cart_order, "GET_ORDERS");
        clickForSync(R.id.sync_all, "SYNC_ALL");

        // AsyncTasks run one after another: each toast below also means the tasks before it ended;
        // the product list and the search show a toast only on failure
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.get_merchant_productlist).performClick();
        activity.findViewById(R.id.search_merchant).performClick();
        // the sample order and state change are empty, so the stand-in refuses them
        clickForToast(R.id.place_cart_order, context.getString(R.string.txt_order_place_err_1, 0));
        // Exactly one new toast, the one just checked, means the product list and the search
        // finished without a failure toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // The search's success is also seen in the rows it left in searchresult_info.
        assertTrue(Host.rows(context, "searchresult_info", null) > 0);
        clickForToast(R.id.set_cart_order_state, context.getString(R.string.txt_order_state_update_err_1, 1002));

        clickForToast(R.id.sign_out, context.getString(R.string.txt_signed_out));
    }
}
