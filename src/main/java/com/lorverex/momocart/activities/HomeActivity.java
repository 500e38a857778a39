/*
 * Runs the home screen: a tabbed ViewPager, a toolbar titled with the logged-in user's name and
 * telephone, and menu badges for cart quantity and status-1 notifications. onCreate registers this
 * activity with the preference, user, cart and notification stores, each with a new main-thread
 * Handler, and onDestroy removes those registrations. The store callbacks re-run the title and
 * badge updates, which read the cart_info and notification_info tables directly. The badge views
 * are assigned in onCreateOptionsMenu. On resume, a stored referral token shows a progress dialog
 * and queues a referral sync, and onPreferenceChanged later dismisses the dialog and opens the
 * catalogue for that token.
 */
package com.lorverex.momocart.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.callbacks.BaseActivity;
import app.callbacks.HomeDismissReceiver;
import app.callbacks.HomeSignOutListener;
import app.callbacks.HomeUpgradeReceiver;
import app.cart.LogoutTask;
import app.cart.UpdateGcmTokenTask;
import app.database.CartStore;
import app.database.NotificationStore;
import app.database.PreferenceInfo;
import app.database.UserStore;
import app.model.UserInfo;
import app.tabs.HomeTabsAdapter;
import app.util.AppUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.lorverex.momocart.R;
import com.lorverex.momocart.services.SyncDataService;

import java.util.Iterator;
import java.util.Objects;

/**
 * Deprecation warnings are suppressed because the class uses ProgressDialog, the no-argument
 * Handler constructor and startActivityForResult.
 */
@SuppressWarnings({"squid:CallToDeprecatedMethod", "deprecation"})
public class HomeActivity extends BaseActivity implements UserStore.UserClient, CartStore.CartListener,
        NotificationStore.NotificationListener, PreferenceInfo.PreferenceCallback {

    public ViewPager viewPager;
    public ProgressDialog progressDialog;

    public TextView cartBadge;
    public TextView notificationBadge;

    // Set by the first back press on the first tab and cleared by a delayed task 2000 ms later; a
    // second press inside that window finishes the activity.
    public boolean backPressedOnce = false;
    public Toolbar toolbar;

    public PreferenceInfo preferenceInfo;
    // Read from preferences on every onResume; a non-null value means a referral sync was queued
    // and onPreferenceChanged will open the catalogue with it.
    public String referredToken = null;

    public CartStore cartRepository;
    public NotificationStore notificationStore;
    public UserStore userStore;

    // Called for the referral-token key registered in onCreate. It dismisses the dialog onResume
    // showed, then uses the token cached by onResume, not the argument, to open
    // ProductCatalogueActivity; REORDER_TO_FRONT brings an existing instance forward instead of
    // stacking a new one.
    public void onPreferenceChanged(@SuppressWarnings("unused") String token) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (referredToken != null) {
            Intent intent = new Intent(this, ProductCatalogueActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("token", referredToken);
            startActivity(intent);
        }
    }

    // Runs once from onCreate and again on each user store callback; with no logged-in user the
    // toolbar keeps whatever it showed before.
    public final void onUserInfoUpdated() {
        UserInfo userDetails = userStore.getLoggedInUser();
        if (userDetails != null) {
            String name = userDetails.name;
            String telephone = userDetails.telephone;

            toolbar.setTitle(getString(R.string.app_bar_title).toUpperCase());
            toolbar.setSubtitle(getString(R.string.txt_user_name_telephone, name, telephone));
        }
    }

    // An aggregate SUM over cart_info yields a single row even for an empty table. The total is
    // cast to int, which truncates fractions: quantities 1.5 and 2 sum to 3.5 and the badge shows
    // 3.
    public final void updateCartBadge() {
        double quantity = 0.0;
        SQLiteDatabase database = cartRepository.database.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT SUM(quantity) AS quantity FROM cart_info", null);
        if (cursor.moveToNext()) {
            quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
        }
        cursor.close();

        cartBadge.setText(String.valueOf((int) quantity));
    }

    public final void updateNotificationBadge() {
        SQLiteDatabase database = notificationStore.dbHelper.getReadableDatabase();
        // Counts rows with status 1. NotificationActivity sets every row to status 2 when opened,
        // which brings this count to 0.
        Cursor cursor = database.query("notification_info", null, "status = ?", new String[]{String.valueOf(1)},
                null, null, null);
        int count = cursor.getCount();
        cursor.close();

        // The text is set in both branches, but a zero count hides the badge instead of showing 0.
        if (count > 0) {
            notificationBadge.setText(String.valueOf(count));
            notificationBadge.setVisibility(View.VISIBLE);
        } else {
            notificationBadge.setText(String.valueOf(count));
            notificationBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
            return;
        }

        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Snackbar.make(viewPager, "Please again to exit", Snackbar.LENGTH_SHORT).show();
            // The Handler is created on the UI thread that delivers back presses, so the reset
            // runs on that thread and the flag is only touched there.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        preferenceInfo = PreferenceInfo.getInstance(this);
        String referredTokenKey = getString(R.string.pref_referred_token);
        Handler preferenceHandler = new Handler();
        // Listen for the referral token unless this activity is already registered for it
        boolean preferenceRegistered = false;
        // An entry counts only if it matches both this activity and the referral key; an entry for
        // this activity under another key does not. Objects.equals also accepts a null key in an
        // entry.
        Iterator<PreferenceInfo.PreferenceClientEntry> preferenceIterator = preferenceInfo.listeners.iterator();
        while (preferenceIterator.hasNext()) {
            PreferenceInfo.PreferenceClientEntry entry = preferenceIterator.next();
            if (entry.listener == this && Objects.equals(entry.key, referredTokenKey)) {
                preferenceRegistered = true;
                break;
            }
        }
        if (!preferenceRegistered) {
            preferenceInfo.listeners.add(new PreferenceInfo.PreferenceClientEntry(this, referredTokenKey, preferenceHandler));
        }

        // Built here, shown only from onResume when a referral token exists, and dismissed in
        // onPreferenceChanged.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        userStore = UserStore.getInstance(this);
        Handler userHandler = new Handler();
        // Listen for user changes unless this activity is already registered
        boolean userRegistered = false;
        // Unlike the preference check, a user entry matches on the client alone because it carries
        // no key.
        Iterator<UserStore.UserClientEntry> userIterator = userStore.listeners.iterator();
        while (userIterator.hasNext()) {
            if (userIterator.next().client == this) {
                userRegistered = true;
                break;
            }
        }
        if (!userRegistered) {
            userStore.listeners.add(new UserStore.UserClientEntry(this, userHandler));
        }

        cartRepository = CartStore.getInstance(this);
        // The cart and notification stores take listeners through addListener and removeListener,
        // while the user and preference lists above are edited here directly.
        cartRepository.addListener(this, new Handler());

        notificationStore = NotificationStore.getInstance(this);
        notificationStore.addListener(this, new Handler());

        FragmentManager manager = getSupportFragmentManager();
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible tab's fragment reaches
        // RESUMED; the others stop at STARTED.
        final HomeTabsAdapter adapter = new HomeTabsAdapter(manager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, this);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        // Outside debug builds, three pages on each side of the current one stay attached, so
        // switching tabs does not rebuild them. Debug builds keep the ViewPager default of one.
        if (! AppUtils.debugEnabled) {
            viewPager.setOffscreenPageLimit(3);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Fills the toolbar now, before any user-store callback has arrived.
        onUserInfoUpdated();

        String userToken = AppUtils.getUserToken(this);
        String token = preferenceInfo.getString(getString(R.string.pref_gcm_token), null);
        boolean isGcmSent = preferenceInfo.getBoolean(getString(R.string.pref_is_gcm_sent), false);

        // The stored GCM token is uploaded only when a user token exists, a GCM token is saved and
        // the is-sent preference is still false.
        if (userToken != null && token != null && !isGcmSent) {
            UpdateGcmTokenTask task = new UpdateGcmTokenTask(this, null);
            task.execute(token);
        }

        // A full sync is queued on every onCreate; the service gets a HomeUpgradeReceiver under
        // the "Receiver" extra, built with this activity and a main-thread Handler.
        Intent intent = new Intent(this, SyncDataService.class);
        intent.putExtra("Receiver", new HomeUpgradeReceiver(this, new Handler()));
        intent.setAction("com.lorverex.momocart.services.action.SYNC_ALL");
        SyncDataService.enqueueSync(this, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes every entry for this activity through the iterator, which allows removal while
        // walking the list; without a break, duplicates are removed too. Preference entries are
        // removed whatever their key.
        Iterator<UserStore.UserClientEntry> userIterator = userStore.listeners.iterator();
        while (userIterator.hasNext()) {
            if (userIterator.next().client == this) {
                userIterator.remove();
            }
        }
        cartRepository.removeListener(this);
        notificationStore.removeListener(this);
        Iterator<PreferenceInfo.PreferenceClientEntry> preferenceIterator = preferenceInfo.listeners.iterator();
        while (preferenceIterator.hasNext()) {
            if (preferenceIterator.next().listener == this) {
                preferenceIterator.remove();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);

        // A tap on a menu item with a custom action view goes to that view, so each view forwards
        // its click to onOptionsItemSelected with its own MenuItem.
        final MenuItem cartItem = menu.findItem(R.id.action_cart);
        final MenuItem notificationItem = menu.findItem(R.id.action_notification);
        View cartActionView = cartItem.getActionView();
        View notificationActionView = notificationItem.getActionView();

        cartBadge = (TextView) cartActionView.findViewById(R.id.cart_badge);
        notificationBadge = (TextView) notificationActionView.findViewById(R.id.notification_badge);

        cartActionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptionsItemSelected(cartItem);
            }
        });

        notificationActionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptionsItemSelected(notificationItem);
            }
        });

        // The badges are first filled here because their views exist only after inflation; later
        // values come from the store callbacks.
        updateCartBadge();
        updateNotificationBadge();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on each resume, so a token saved while the activity was in the background is
        // picked up, and a null value clears an old one.
        referredToken = preferenceInfo.getString(getString(R.string.pref_referred_token), null);
        if (referredToken != null) {
            if (! progressDialog.isShowing()) {
                progressDialog.show();
            }

            Intent intent = new Intent(this, SyncDataService.class);
            // The referral sync reports through a HomeDismissReceiver built with this activity and
            // a main-thread Handler.
            intent.putExtra("Receiver", new HomeDismissReceiver(this, new Handler()));
            intent.setAction("com.lorverex.momocart.services.action.SYNC_REFERRAL");
            SyncDataService.enqueueSync(this, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code used when starting CartActivity; a true "result" extra switches
        // the pager to the tab at index 2.
        if (requestCode == 1001) {
            if (data != null && data.getBooleanExtra("result", false)) {
                viewPager.setCurrentItem(2);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Uri uri;

        // No case returns directly; each one breaks and the superclass's return value is used.
        switch (item.getItemId()) {
            case R.id.action_cart:
                intent = new Intent(this, CartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, 1001);
                break;
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.action_invite:
                String inviteText = getString(R.string.txt_invite_merchant_2);

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_invite_merchant));
                intent.putExtra(Intent.EXTRA_TEXT, inviteText);

                startActivity(Intent.createChooser(intent, getString(R.string.txt_invite_merchant)));
                break;
            case R.id.action_share:
                String shareText = getString(R.string.txt_app_share_str);

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_share_app));
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(Intent.createChooser(intent, getString(R.string.txt_share_app)));
                break;
            case R.id.action_logout:
                // LogoutTask runs with the argument "0" and reports to a HomeSignOutListener that
                // holds this activity.
                LogoutTask task = new LogoutTask(this, new HomeSignOutListener(this));
                task.execute("0");
                break;
            case R.id.action_rate:
                uri = Uri.parse("market://details?id=" + getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;

            case R.id.action_notification:
                intent = new Intent(this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onInserted(@SuppressWarnings("unused") String token) {
        updateNotificationBadge();
    }

    @Override
    public void onUpdated(@SuppressWarnings("unused") String token) {
        updateNotificationBadge();
    }

    @Override
    public void onDismissed(@SuppressWarnings("unused") String token) {
        updateNotificationBadge();
    }

    @Override
    public void onQuantityChanged(@SuppressWarnings("unused") String valueToken,
                                  @SuppressWarnings("unused") String textToken) {
        updateCartBadge();
    }

    @Override
    public void onProductDeleted(@SuppressWarnings("unused") String valueToken,
                                 @SuppressWarnings("unused") String textToken) {
        updateCartBadge();
    }

    @Override
    public void onCartUpdated(@SuppressWarnings("unused") String valueToken,
                              @SuppressWarnings("unused") String textToken) {
        updateCartBadge();
    }

    @Override
    public void onCartCleared(@SuppressWarnings("unused") String token) {
        updateCartBadge();
    }

}
