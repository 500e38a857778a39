package com.lorverex.momocart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import com.firebase.ui.auth.SignInStandInActivity;
import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.cart.UpdateUserDataTask;
import app.database.PreferenceInfo;
import app.database.UserStore;
import app.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2 of the launcher: launch and route (deep link, install referrer), phone sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchActivityTest {

    private Context context;
    private PreferenceInfo preferences;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceInfo.getInstance(context);
    }

    private String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void deepLinkStoresTheCatalogueTokenAndShowsSignIn() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://momocart.lorverex.com/catalogue/7Weo1Qe8Zo2S"));
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class, link).setup().get();

        assertEquals("7Weo1Qe8Zo2S", preferences.getString(context.getString(R.string.pref_referred_token), null));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.btn_sign_in).getVisibility());
    }

    @Test
    public void installReferrerFromTheStoreStoresTheCatalogueToken() {
        // the store app of a device, with its install-referrer service
        ComponentName store = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo storeApp = new PackageInfo();
        storeApp.packageName = store.getPackageName();
        storeApp.versionCode = 80837300;
        shadowOf(context.getPackageManager()).installPackage(storeApp);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(context.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(store, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "mmb_catalogue=8Xfp2Rf9Ap3T");
                reply.writeNoException();
                reply.writeInt(1);
                details.writeToParcel(reply, 0);
                return true;
            }
        });

        Robolectric.buildActivity(AppLaunchActivity.class).setup();
        Host.await(() -> preferences.getBoolean(context.getString(R.string.pref_referred_token_read), false));

        assertEquals("8Xfp2Rf9Ap3T", preferences.getString(context.getString(R.string.pref_referred_token), null));
    }

    @Test
    public void signedInUserGoesToUserNameUntilNamedThenHome() {
        assertTrue(Host.signIn(context, "+919850100001"));
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        assertEquals(UserNameActivity.class.getName(), nextScreen(launcher));
        assertTrue(launcher.isFinishing());

        UserInfo user = UserStore.getInstance(context).getLoggedInUser();
        user.name = "Asha";
        user.city = "Pune";
        final Boolean[] saved = new Boolean[1];
        new UpdateUserDataTask(context, user, (success, lastError) -> saved[0] = success).execute();
        Host.await(() -> saved[0] != null);

        launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextScreen(launcher));
    }

    /** Presses the sign-in button and opens the sign-in screen it asks for. */
    private SignInStandInActivity openSignIn(AppLaunchActivity launcher, ShadowActivity.IntentForResult[] request) {
        launcher.findViewById(R.id.btn_sign_in).performClick();
        request[0] = shadowOf(launcher).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SignInStandInActivity.class, new Intent(request[0].intent)).setup().get();
    }

    @Test
    public void phoneSignInStoresTheUserAndRoutesOn() {
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SignInStandInActivity signIn = openSignIn(launcher, request);
        signIn.phoneNumberInput.setText("+919850100002");
        signIn.okButton.performClick();
        shadowOf(launcher).receiveResult(request[0].intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        String success = context.getString(R.string.txt_sign_in_success);
        Host.await(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("+919850100002", UserStore.getInstance(context).getLoggedInUser().telephone);
        assertFalse(launcher.progressDialog.isShowing());
        assertEquals(UserNameActivity.class.getName(), nextScreen(launcher));
    }

    @Test
    public void cancelledSignInShowsTheError() {
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SignInStandInActivity signIn = openSignIn(launcher, request);
        signIn.cancelButton.performClick();
        shadowOf(launcher).receiveResult(request[0].intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        assertEquals(context.getString(R.string.txt_sign_in_err_2), ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.progressDialog.isShowing());
        assertNull(UserStore.getInstance(context).getLoggedInUser());
    }

    @Test
    public void signInAnsweredWithoutAUserShowsTheErrorAndSignsOut() {
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        launcher.findViewById(R.id.btn_sign_in).performClick();
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent());

        assertTrue(ShadowToast.showedToast(context.getString(R.string.txt_sign_in_err_3)));
        assertFalse(launcher.progressDialog.isShowing());
        // the LogoutTask path: nobody is signed in on the server either
        String signOutError = context.getString(R.string.txt_signed_out_err_1, 0);
        Host.await(() -> signOutError.equals(ShadowToast.getTextOfLatestToast()));
    }
}
