/*
 * Provides a test screen whose buttons each fire one backend or sync operation of the cart app and
 * report the outcome in toasts. Sign-in and phone-number updates both use FirebaseUI's phone flow.
 * A button launches the flow with request code 1001 or 1002, then onActivityResult fetches a fresh
 * Firebase ID token and passes it to SignInWithFirebaseTask or UpdateTelephoneTask. Most other
 * buttons either change a local store and enqueue a SyncDataService action when online, or run a
 * task whose callback toasts success or an error code. The single progressDialog, created in
 * onCreate, is shared by the sign-in, telephone and user-details paths, and most of their failure
 * branches dismiss it through hideProgress.
 */
package com.lorverex.momocart.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.callbacks.BaseActivity;
import app.callbacks.DebugSignInListener;
import app.callbacks.DebugSignOutListener;
import app.callbacks.DebugTelephoneUpdateListener;
import app.cart.SetOrderStateTask;
import app.cart.UpdateGcmTokenTask;
import app.cart.UpdateTelephoneTask;
import app.cart.UpdateUserDataTask;
import app.cart.SignInWithFirebaseTask;
import app.cart.ProductListFetcher;
import app.cart.UserDetailsTask;
import app.cart.VersionExpiryTask;
import app.cart.LogoutTask;
import app.cart.PlaceOrderTask;
import app.cart.SearchMerchantsTask;
import app.model.UserAddress;
import app.model.ProductList;
import app.model.OrderRequest;
import app.model.SearchQuery;
import app.model.UserInfo;
import app.database.AddressStore;
import app.database.MerchantStore;
import app.database.PreferenceInfo;
import app.database.UserStore;
import app.util.AppUtils;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.lorverex.momocart.R;
import com.lorverex.momocart.services.SyncDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * The sign-in, sign-out and telephone listeners each receive this activity. Because progressDialog
 * and hideProgress are public, code holding the activity can reach them.
 */
public class DebugActivity extends BaseActivity{

    /**
     * Built in onCreate as a non-cancelable spinner, so it stays up until hideProgress runs. It is
     * null until onCreate, so onActivityResult and hideProgress rely on onCreate having run first,
     * which the activity lifecycle ensures.
     */
    public ProgressDialog progressDialog;

    /**
     * Static helper used by the logout button and by the failed-token branch of the sign-in
     * result. It starts a LogoutTask with the argument "0" and a DebugSignOutListener bound to the
     * given activity, then returns without waiting for the result.
     */
    public static void signOut(DebugActivity debugActivity) {
        new LogoutTask(debugActivity, new DebugSignOutListener(debugActivity)).execute("0");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The spinner is shown before either branch runs, so it covers the token fetch and the
        // network task that follows. The isShowing check avoids a second show call when the
        // user-details button has already raised it.
        if (!progressDialog.isShowing())
            progressDialog.show();

        // 1001 is the request code the sign-in button passes to startActivityForResult, which is
        // what routes that flow's result into this branch.
        if (requestCode == 1001){    //on login result
            // Parsed before resultCode is checked because the failure branch reads its error code.
            // The response may be null, and that branch checks for it.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK){
                // Even with RESULT_OK, the current Firebase user is re-read, and a null user is
                // handled as a sign-in error below.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    // getIdToken(true) forces Firebase to refresh the token instead of returning a
                    // cached one. The listener runs on the main thread, so it can show toasts,
                    // dismiss the dialog and start tasks directly.
                    user.getIdToken(true).addOnCompleteListener(TaskExecutors.MAIN_THREAD,
                            new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(Task<GetTokenResult> task) {
                                    // The token is read only when the task succeeded and its
                                    // result is non-null; in any other case the user is signed out
                                    // and the spinner is hidden.
                                    if (task.isSuccessful() && task.getResult() != null) {
                                        String tokenId = task.getResult().getToken();
                                        // Hands the fresh ID token to the backend sign-in task
                                        // together with a listener bound to this activity. The
                                        // dialog is not dismissed on this path, so it stays up
                                        // while the task runs.
                                        new SignInWithFirebaseTask(DebugActivity.this, new DebugSignInListener(DebugActivity.this)).execute(tokenId);
                                    } else {
                                        // Signs out through the static helper and then hides the
                                        // spinner. The user sees no toast on this path.
                                        signOut(DebugActivity.this);
                                        hideProgress();
                                    }
                                }
                            });
                }else {
                    // Makes the same logout call as signOut, written inline. With no Firebase user
                    // after RESULT_OK, the session is logged out, the spinner is closed and
                    // txt_sign_in_err_3 is shown.
                    new LogoutTask(this, new DebugSignOutListener(this)).execute("0");
                    hideProgress();
                    Toast.makeText(this, getString(R.string.txt_sign_in_err_3), Toast.LENGTH_LONG).show();
                }

            } else {

                // For example, if FirebaseUI reports an error with code 5, txt_sign_in_err_1 is
                // formatted with 5. A null response, or one without an error, falls through to
                // txt_sign_in_err_2.
                if (response != null && response.getError() != null)
                    Toast.makeText(this, getString(R.string.txt_sign_in_err_1, response.getError().getErrorCode()), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, getString(R.string.txt_sign_in_err_2), Toast.LENGTH_LONG).show();
                // Dismissed after the toast in both failure cases.
                hideProgress();
            }
        }else if (requestCode == 1002){    //on telephone update result

            // Handles results for request code 1002 from the telephone-update button. It mirrors
            // the sign-in branch but sends the token to UpdateTelephoneTask and never signs the
            // user out.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK){
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                if (user != null) {
                    user.getIdToken(true).addOnCompleteListener(TaskExecutors.MAIN_THREAD,
                            new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(Task<GetTokenResult> task) {
                                    // UpdateTelephoneTask runs only when the task succeeded and
                                    // both the result and its token are non-null. A failed task or
                                    // a null result dismisses the spinner.
                                    if (task.isSuccessful()) {
                                        if (task.getResult() != null) {
                                            String tokenId = task.getResult().getToken();
                                            if (tokenId != null)
                                                new UpdateTelephoneTask(DebugActivity.this, new DebugTelephoneUpdateListener(DebugActivity.this)).execute(tokenId);
                                        }else
                                            hideProgress();
                                    } else {
                                        hideProgress();
                                    }
                                }
                            });
                }else {
                    //No valid FirebaseAuth user
                    hideProgress();
                    // With RESULT_OK but no Firebase user, this shows txt_update_telephone_err_2,
                    // the same text used for a failed flow without an error code.
                    Toast.makeText(this, getString(R.string.txt_update_telephone_err_2), Toast.LENGTH_LONG).show();
                }

            } else {
                // As in sign-in, an error from FirebaseUI formats txt_update_telephone_err_1 with
                // its code; otherwise txt_update_telephone_err_2 is shown.
                if (response != null && response.getError() != null)
                    Toast.makeText(this, getString(R.string.txt_update_telephone_err_1, response.getError().getErrorCode()), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, getString(R.string.txt_update_telephone_err_2), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }
    }

    /**
     * The isShowing guard makes a repeat call do nothing, so several paths can call this without
     * checking the dialog state first.
     */
    public final void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every button id looked up below. findViewById returns null for
        // an id it cannot find, and the matching setOnClickListener call would then throw.
        setContentView(R.layout.activity_debug);

        progressDialog = new ProgressDialog(this);
        // Uses the sign-in message, which is also what appears, unchanged, while user details are
        // being fetched.
        progressDialog.setMessage(getString(R.string.txt_signing_in));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the back button cannot close the spinner and only hideProgress
        // removes it.
        progressDialog.setCancelable(false);

        Button btnSignIn = (Button) findViewById(R.id.sign_in);
        Button btnLogout = (Button) findViewById(R.id.sign_out);
        Button btnExpiry = (Button) findViewById(R.id.version_expiry);
        Button btnUpdateUser = (Button) findViewById(R.id.update_user);
        Button btnUpdateTelephone = (Button) findViewById(R.id.update_telephone);
        Button btnUpdateGCM = (Button) findViewById(R.id.update_gcm);
        Button btnUploadAddr = (Button) findViewById(R.id.add_user_address);
        Button btnSyncAll = (Button) findViewById(R.id.sync_all);
        Button btnGetAllAddr = (Button) findViewById(R.id.get_addresses);
        Button btnDelAddr = (Button) findViewById(R.id.delete_address);
        Button btnGetPrefs = (Button) findViewById(R.id.get_prefs);
        Button btnSetPrefs = (Button) findViewById(R.id.set_prefs);
        Button btnAddFav = (Button) findViewById(R.id.add_fav);
        Button btnRemoveFav = (Button) findViewById(R.id.remove_fav);
        Button btnGetMerchantProfiles = (Button) findViewById(R.id.get_merchant_profiles);
        Button btnGetFavMerchants = (Button) findViewById(R.id.get_fav_merchants);
        Button btnGetMerchantProductList = (Button) findViewById(R.id.get_merchant_productlist);
        Button btnPlaceOrder = (Button) findViewById(R.id.place_cart_order);
        Button btnGetOrders = (Button) findViewById(R.id.get_cart_order);
        Button btnSetOrderState = (Button) findViewById(R.id.set_cart_order_state);
        Button btnSearchMerchant = (Button) findViewById(R.id.search_merchant);
        Button btnGetUserDetails = (Button) findViewById(R.id.get_user_details);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers only the phone provider, so FirebaseUI goes straight to phone-number
                // verification.
                List<AuthUI.IdpConfig> providers = Collections.singletonList(
                        new AuthUI.IdpConfig.PhoneBuilder().build());

                // Create and launch sign-in intent
                AuthUI.SignInIntentBuilder intentBuilder = AuthUI.getInstance().createSignInIntentBuilder();
                intentBuilder.setAvailableProviders(providers);

                // The result comes back through onActivityResult with request code 1001.
                startActivityForResult(
                        intentBuilder.build(),
                        1001);
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut(DebugActivity.this);
            }
        });

        btnExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs VersionExpiryTask with no arguments and no listener, so any handling of its
                // result happens inside the task.
                new VersionExpiryTask(DebugActivity.this).execute();
            }
        });

        btnUpdateUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the logged-in user's fields in memory with fixed sample values before
                // uploading. getLoggedInUser must return non-null, or the next line throws.
                UserInfo userInfo = UserStore.getInstance(DebugActivity.this).getLoggedInUser();
                userInfo.name = "Test User";
                userInfo.city = "Sample City";
                userInfo.email = "test.user@mail.example";
                userInfo.areaCode = "000002";
                userInfo.country = "India";
                // State and subareas are sent as null, and the coordinates as zero.
                userInfo.state = null;
                userInfo.latitude = 0;
                userInfo.longitude = 0;
                userInfo.subareas = null;
                new UpdateUserDataTask(DebugActivity.this, userInfo, new UpdateUserDataTask.UserDataCallback() {
                    @Override
                    public void onResult(boolean isSuccess, int errorCode) {
                        // On success this shows txt_update_user_success. On failure it formats
                        // txt_update_user_err_1 with the error code; code 404, for example,
                        // appears in that text as 404.
                        String txtResult = (isSuccess ? getString(R.string.txt_update_user_success) : getString(R.string.txt_update_user_err_1, errorCode));
                        Toast.makeText(DebugActivity.this, txtResult, Toast.LENGTH_SHORT).show();
                }
                }).execute();
            }
        });

        btnUpdateTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same phone-only FirebaseUI flow as sign-in, but with 1002, so
                // onActivityResult routes the result to the telephone branch.
                List<AuthUI.IdpConfig> providers = Collections.singletonList(
                        new AuthUI.IdpConfig.PhoneBuilder().build());

                // Create and launch sign-in intent
                AuthUI.SignInIntentBuilder intentBuilder = AuthUI.getInstance().createSignInIntentBuilder();
                intentBuilder.setAvailableProviders(providers);

                startActivityForResult(
                        intentBuilder.build(),
                        1002);
            }
        });

        btnUpdateGCM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceInfo preferenceInfo = PreferenceInfo.getInstance(DebugActivity.this);

                String userToken = AppUtils.getUserToken(DebugActivity.this);
                // Reads the stored GCM token and the flag recording whether it was already sent;
                // the defaults are null and false.
                String gcmToken = preferenceInfo.getString(getString(R.string.pref_gcm_token), null);
                boolean isGCMsent = preferenceInfo.getBoolean(getString(R.string.pref_is_gcm_sent), false);

                // Sends only when a user token exists, a GCM token is stored and the sent flag is
                // false. Otherwise the click does nothing and shows nothing.
                if ((userToken != null) && (gcmToken != null) && !isGCMsent) {
                    // Passes a null listener, so this screen gets no result back.
                    new UpdateGcmTokenTask(DebugActivity.this, null).execute(gcmToken);
                }
            }
        });

        btnUploadAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click builds a sample address with a newly generated random token.
                String addressToken = AppUtils.generateRandomString();
                UserAddress sampleAddr = new UserAddress(addressToken,
                        "Test User", "A-1, Sample Society,",
                        "Sample Road,", "Sample City", "Sample State",
                        "India", "000001", "+91-9000000001", "test.user@mail.example", 0);

                ArrayList<UserAddress> addresses = new ArrayList<>();
                addresses.add(sampleAddr);

                // The address is saved locally whether or not a network is available; the upload
                // action below is enqueued only when one is.
                AddressStore.getInstance(DebugActivity.this).saveAddresses(addresses);

                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    // Every sync button builds an explicit SyncDataService intent, sets an action
                    // string and passes it to enqueueSync. Offline, nothing is enqueued and no
                    // message is shown.
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.UPLOAD_USER_ADDRESSES");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnSyncAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.SYNC_ALL");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnGetAllAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.GET_USER_ADDRESSES");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnDelAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the status of a fixed address token to 2 in the local store. This happens
                // before the delete action is enqueued and also when offline.
                AddressStore.getInstance(DebugActivity.this).updateStatus("267b8jjgnuc8hbcokbu33atuu7jt8o", 2);

                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.DELETE_USER_ADDRESS");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnGetPrefs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.GET_PREFERENCES");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnSetPrefs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.SET_PREFERENCES");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnAddFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks a fixed merchant token as a favorite in the local store first, then
                // enqueues ADD_FAVORITE only when online.
                MerchantStore.getInstance(DebugActivity.this).setFavorite("7Weo1Qe8Zo2S");

                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.ADD_FAVORITE");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnRemoveFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reverse of the add-favorite button: it removes the same token locally, then
                // enqueues REMOVE_FAVORITE when online.
                MerchantStore.getInstance(DebugActivity.this).removeFavorite("7Weo1Qe8Zo2S");

                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.REMOVE_FAVORITE");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnGetMerchantProfiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a one-element list holding the fixed merchant token.
                ArrayList<String> merchantsList = new ArrayList<>();
                merchantsList.add("7Weo1Qe8Zo2S");

                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.GET_MERCHANT_PROFILES");
                    // Passes the merchant tokens to the service in the "merchant_tokens"
                    // string-list extra.
                    intent.putStringArrayListExtra("merchant_tokens", merchantsList);
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnGetFavMerchants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.GET_FAV_MERCHANTS");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnGetMerchantProductList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs with no network check. Only failures are reported, with the error code
                // appended to the message, and the returned ProductList is not used.
                new ProductListFetcher(DebugActivity.this, new ProductListFetcher.ProductListListener() {
                    @Override
                    public void onResult(boolean isSuccess, int errorCode, ProductList cart) {
                        if (!isSuccess) {
                            Toast.makeText(DebugActivity.this, "Unable to get product list: " + errorCode, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).execute("7Weo1Qe8Zo2S");
            }
        });

        btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    // Builds the order from null, zero and false values for all eight constructor
                    // arguments, and sends it only when a network is available.
                    OrderRequest orderRequest = new OrderRequest(null, null, 0, null, false, null, null, null);
                    new PlaceOrderTask(DebugActivity.this, new PlaceOrderTask.PlaceOrderListener() {
                        @Override
                        public void onResult(boolean isSuccess, int errorCode) {
                            // On success this shows txt_order_place_success. On failure it formats
                            // txt_order_place_err_1 with the error code.
                            String txtResult = (isSuccess ? getString(R.string.txt_order_place_success) : getString(R.string.txt_order_place_err_1, errorCode));
                            Toast.makeText(DebugActivity.this, txtResult, Toast.LENGTH_SHORT).show();
                        }
                    }).execute(orderRequest);
                }
            }
        });

        btnGetOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    Intent intent = new Intent(DebugActivity.this, SyncDataService.class);
                    intent.setAction("com.lorverex.momocart.services.action.GET_ORDERS");
                    SyncDataService.enqueueSync(DebugActivity.this, intent);
                }
            }
        });

        btnSetOrderState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    new SetOrderStateTask(DebugActivity.this, new SetOrderStateTask.OrderStateCallback() {
                        @Override
                        public void onResult(boolean isSuccess, int errorCode) {
                            // Reports the state change with txt_order_state_update, or with
                            // txt_order_state_update_err_1 formatted with the error code.
                            String txtResult = (isSuccess ? getString(R.string.txt_order_state_update) : getString(R.string.txt_order_state_update_err_1, errorCode));
                            Toast.makeText(DebugActivity.this, txtResult, Toast.LENGTH_SHORT).show();
                        }
                    }).execute("", "ACCEPTED");
                }
            }
        });

        btnSearchMerchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search terms are a one-element JSONArray holding a single fixed string.
                JSONArray jsonArray = new JSONArray();
                jsonArray.put("9000000002");
                SearchQuery searchQuery = new SearchQuery();
                searchQuery.searchTerms = jsonArray;

                // Both listener methods are empty, so the search gives no visible feedback on this
                // screen.
                new SearchMerchantsTask(DebugActivity.this, new SearchMerchantsTask.SearchListener() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onUpdate() {

                    }
                }).execute(searchQuery);
            }
        });

        btnGetUserDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown before the network check, so both the online and offline outcomes below
                // must call hideProgress.
                if (!progressDialog.isShowing())
                    progressDialog.show();

                if (AppUtils.isNetworkAvailable(DebugActivity.this)) {
                    new UserDetailsTask(DebugActivity.this, new UserDetailsTask.UserDetailsCallback() {
                        @Override
                        public void onResult(boolean isSuccess, int errorCode) {
                            // The spinner is dismissed before the toast. Success shows a literal
                            // message, and failure formats txt_update_user_err_2 with the error
                            // code.
                            hideProgress();
                            String txtResult = (isSuccess ? "got user's data" : getString(R.string.txt_update_user_err_2, errorCode));
                            Toast.makeText(DebugActivity.this, txtResult, Toast.LENGTH_LONG).show();
                        }
                    }).execute();
                } else {
                    // When offline, the spinner is hidden at once and txt_network_err_1 is shown,
                    // so no task is started.
                    hideProgress();
                    Toast.makeText(DebugActivity.this, getString(R.string.txt_network_err_1), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
