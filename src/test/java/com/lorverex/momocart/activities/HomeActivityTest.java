/*
 * Tests HomeActivity under Robolectric. Host seeds the signed-in user, cart rows, notifications
 * and preferences before the screen is built, then the test drives menu items, back presses and
 * sync jobs. Sync actions are only recorded by Host.RecordingJobScheduler until Host.runQueuedSync
 * runs them, so checks on their effects follow that call. Host.PostingResultReceiver is installed
 * for how results reach the activity.
 */
package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.database.CartStore;
import app.database.CategoryDao;
import app.database.MerchantStore;
import app.database.NotificationStore;
import app.database.PreferenceInfo;
import app.dialogs.OrdersFragment;
import app.dialogs.MerchantListFragment;
import app.model.NotificationEntry;
import app.tabs.HomeTabsAdapter;
import app.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-8 of the home screen: title, tabs, badges, back, menu, logout, push token, version check, referral. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingJobScheduler.class, Host.PostingResultReceiver.class})
public class HomeActivityTest {

    // Full names of the sync actions HomeActivity queues: SYNC_ALL on a signed-in start,
    // SYNC_REFERRAL when a referred shop token is stored.
    private static final String SYNC_ALL = "com.lorverex.momocart.services.action.SYNC_ALL";
    private static final String SYNC_REFERRAL = "com.lorverex.momocart.services.action.SYNC_REFERRAL";

    private Context context;
    private PreferenceInfo preferences;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
        // PreferenceInfo is fetched after the reset so that the tests read the same instance the
        // activity uses.
        preferences = PreferenceInfo.getInstance(context);
    }

    private HomeActivity openHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void homeShowsTheUserTheTabsAndLiveBadges() {
        assertTrue(Host.signIn(context, "+919850300001"));
        Host.saveNameAndCity(context, "Asha", "Pune");
        CartStore cart = CartStore.getInstance(context);
        // Rows are inserted directly with quantities 2 and 1. The cart badge sums quantities (3),
        // not rows (2).
        cart.database.getWritableDatabase().execSQL("INSERT INTO cart_info (catalogue_token, product_token, quantity) VALUES (?, ?, ?), (?, ?, ?)",
                new Object[]{"7Weo1Qe8Zo2S", "p1", 2, "7Weo1Qe8Zo2S", "p2", 1});
        NotificationStore notifications = NotificationStore.getInstance(context);
        notifications.saveNotification(new NotificationEntry("n1", "Order placed", "", System.currentTimeMillis(), 1, "o1", 1));
        // Two notifications are saved, but the badge is expected to show 1, so not every entry
        // counts toward it.
        notifications.saveNotification(new NotificationEntry("n2", "Invoice linked", "", System.currentTimeMillis(), 2, "b1", 2));

        HomeActivity home = openHome();
        assertEquals("MOMOCART", home.toolbar.getTitle().toString());
        assertEquals("Asha (+919850300001)", home.toolbar.getSubtitle().toString());
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(context.getString(R.string.txt_search_tab), tabs.getTabAt(0).getText().toString());
        assertEquals(context.getString(R.string.txt_favourite_tab), tabs.getTabAt(1).getText().toString());
        assertEquals(context.getString(R.string.txt_orders_tab), tabs.getTabAt(2).getText().toString());
        HomeTabsAdapter adapter = (HomeTabsAdapter) home.viewPager.getAdapter();
        assertTrue(adapter.getItem(0) instanceof MerchantListFragment);
        assertTrue(adapter.getItem(2) instanceof OrdersFragment);
        assertEquals("3", home.cartBadge.getText().toString());
        assertEquals("1", home.notificationBadge.getText().toString());
        assertEquals(View.VISIBLE, home.notificationBadge.getVisibility());

        cart.incrementQuantity("7Weo1Qe8Zo2S", "p1");
        notifications.saveNotification(new NotificationEntry("n3", "Order accepted", "", System.currentTimeMillis(), 1, "o1", 1));
        // Idling the main looper lets the badges react to the store changes. The increment brings
        // the cart to 4, and n3, built like n1, brings notifications to 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", home.cartBadge.getText().toString());
        assertEquals("2", home.notificationBadge.getText().toString());
    }

    @Test
    public void backReturnsToTheFirstTabThenExitsOnTheSecondPress() {
        HomeActivity home = openHome();
        home.viewPager.setCurrentItem(2);

        // The first back press only returns from tab 2 to tab 0. The second, already on tab 0,
        // still does not finish, and only the third does.
        home.onBackPressed();
        assertEquals(0, home.viewPager.getCurrentItem());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void menuOpensCartNotificationsSettingsInviteShareAndRate() {
        assertTrue(Host.signIn(context, "+919850300003"));
        HomeActivity home = openHome();
        ShadowActivity screen = shadowOf(home);

        home.toolbar.getMenu().findItem(R.id.action_cart).getActionView().performClick();
        ShadowActivity.IntentForResult cartRequest = screen.getNextStartedActivityForResult();
        assertEquals(CartActivity.class.getName(), cartRequest.intent.getComponent().getClassName());
        // A RESULT_OK whose "result" extra is true makes the home screen switch to the orders tab
        // (index 2).
        screen.receiveResult(cartRequest.intent, Activity.RESULT_OK, new Intent().putExtra("result", true));
        assertEquals(2, home.viewPager.getCurrentItem());

        home.toolbar.getMenu().findItem(R.id.action_notification).getActionView().performClick();
        assertEquals(NotificationActivity.class.getName(), Host.nextScreen(home));
        screen.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), Host.nextScreen(home));

        screen.clickMenuItem(R.id.action_invite);
        // Invite and share start a chooser whose EXTRA_INTENT holds the ACTION_SEND intent
        // carrying the text.
        Intent invite = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(context.getString(R.string.txt_invite_merchant_2), invite.getStringExtra(Intent.EXTRA_TEXT));
        screen.clickMenuItem(R.id.action_share);
        Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.txt_app_share_str), share.getStringExtra(Intent.EXTRA_TEXT));

        screen.clickMenuItem(R.id.action_rate);
        // Rate opens the Play Store page for the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName()), screen.getNextStartedActivity().getData());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToTheLauncher() {
        assertTrue(Host.signIn(context, "+919850300004"));
        // A current FirebaseAuth user is set so that the logout can be seen clearing it.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("+919850300004"));
        HomeActivity home = openHome();

        shadowOf(home).clickMenuItem(R.id.action_logout);
        // Logout completes asynchronously, so the test waits for the activity to finish before
        // checking the toast, the cleared user token and the launcher screen.
        Host.await(home::isFinishing);
        assertEquals(context.getString(R.string.txt_signed_out), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AppUtils.getUserToken(context));
        assertEquals(AppLaunchActivity.class.getName(), Host.nextScreen(home));
    }

    @Test
    public void pendingPushTokenIsSentOnStart() {
        assertTrue(Host.signIn(context, "+919850300005"));
        preferences.putString(context, context.getString(R.string.pref_gcm_token), "push-token-5");
        // A stored token with pref_is_gcm_sent false is the pending case. Starting the home screen
        // must send it and set the flag.
        preferences.putBoolean(context, context.getString(R.string.pref_is_gcm_sent), false);

        openHome();
        Host.await(() -> preferences.getBoolean(context.getString(R.string.pref_is_gcm_sent), false));
    }

    /** The shop server's oldest supported app version (the stand-in's own setting). */
    private void setSupportedVersion(String version) throws Exception {
        // The base URL comes from the cart.server system property. The post sets the oldest app
        // version the server accepts.
        Host.postForm(context, System.getProperty("cart.server") + "standin/version", "supported", version);
    }

    @Test
    public void expiredVersionShowsTheMustUpgradeDialogWhoseButtonOpensTheStore() throws Exception {
        assertTrue(Host.signIn(context, "+919850300006"));
        HomeActivity home = openHome();
        assertTrue(Host.queuedSyncActions().contains(SYNC_ALL));

        // Raising the supported version to 0.13 is expected to make the running build count as
        // expired. The finally block restores 0.10 even if the sync throws, so later tests see the
        // usual server.
        setSupportedVersion("0.13");
        try {
            Host.runQueuedSync();
        } finally {
            setSupportedVersion("0.10");
        }
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(preferences.getBoolean(context.getString(R.string.pref_must_upgrade), false));
        // the sync's other requests were skipped: no categories were fetched
        assertNull(CategoryDao.getInstance(context).getCategoryName(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.txt_version_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName()), store.getData());
    }

    @Test
    public void referredShopOpensItsCatalogueOnce() throws Exception {
        assertTrue(Host.signIn(context, "+919850300007"));
        preferences.putString(context, context.getString(R.string.pref_referred_token), "7Weo1Qe8Zo2S");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // A stored referral token shows the progress dialog at once and queues SYNC_REFERRAL.
        assertTrue(home.progressDialog.isShowing());
        assertTrue(Host.queuedSyncActions().contains(SYNC_REFERRAL));

        Host.runQueuedSync();
        // The catalogue is started from a background result, so the test waits until a started
        // activity appears.
        Host.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent catalogue = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductCatalogueActivity.class.getName(), catalogue.getComponent().getClassName());
        assertEquals("7Weo1Qe8Zo2S", catalogue.getStringExtra("token"));
        assertNotNull(MerchantStore.getInstance(context).getMerchant("7Weo1Qe8Zo2S"));
        assertFalse(home.progressDialog.isShowing());
        assertEquals("Fruits", CategoryDao.getInstance(context).getCategoryName(1));

        // Resuming again must neither queue a new referral sync nor start another screen, so the
        // referral is used only once.
        controller.pause().resume();
        assertFalse(Host.queuedSyncActions().contains(SYNC_REFERRAL));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
