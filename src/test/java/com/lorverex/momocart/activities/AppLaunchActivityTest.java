/*
 * Exercises AppLaunchActivity's routing and sign-in. A deep link stores the catalogue token taken
 * from the URL path, and an install referrer read from the store app's bound service stores a
 * token too. A signed-in user is sent to UserNameActivity until a name and city are saved, and
 * then to HomeActivity. The three sign-in answers are covered: a phone number, a cancelled
 * request, and an OK result with no user, which ends in the sign-out error. Tokens are read back
 * through PreferenceInfo under the launcher's preference keys.
 */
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

import com.lorverex.momocart.Host;
import com.lorverex.momocart.R;

import app.database.PreferenceInfo;
import app.database.UserStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    @Test
    public void deepLinkStoresTheCatalogueTokenAndShowsSignIn() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://momocart.lorverex.com/catalogue/7Weo1Qe8Zo2S"));
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class, link).setup().get();

        // The stored token is the path segment after /catalogue/. The sign-in button shows because
        // nobody is signed in.
        assertEquals("7Weo1Qe8Zo2S", preferences.getString(context.getString(R.string.pref_referred_token), null));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.btn_sign_in).getVisibility());
    }

    @Test
    public void installReferrerFromTheStoreStoresTheCatalogueToken() {
        // the store app of a device, with its install-referrer service
        ComponentName store = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // Binding resolves only if the store package is installed and its service is registered
        // with an intent filter for the bind action.
        PackageInfo storeApp = new PackageInfo();
        storeApp.packageName = store.getPackageName();
        storeApp.versionCode = 80837300;
        shadowOf(context.getPackageManager()).installPackage(storeApp);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(context.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Any transaction gets this reply: no exception, then 1 to mark that a Bundle follows,
        // then the Bundle itself. That is the layout generated AIDL code reads for a non-null
        // Parcelable. The install_referrer value is a query string with an mmb_catalogue
        // parameter.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(store, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=google-play&mmb_catalogue=8Xfp2Rf9Ap3T");
                reply.writeNoException();
                reply.writeInt(1);
                details.writeToParcel(reply, 0);
                return true;
            }
        });

        Robolectric.buildActivity(AppLaunchActivity.class).setup();
        // The referrer is read asynchronously, so wait for the read flag before checking the
        // token.
        Host.await(() -> preferences.getBoolean(context.getString(R.string.pref_referred_token_read), false));

        // Only the mmb_catalogue value is stored, not the whole referrer string.
        assertEquals("8Xfp2Rf9Ap3T", preferences.getString(context.getString(R.string.pref_referred_token), null));
    }

    @Test
    public void signedInUserGoesToUserNameUntilNamedThenHome() {
        assertTrue(Host.signIn(context, "+919850100001"));
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        // nextScreen names the started activity. The launcher finishes after routing a signed-in
        // user.
        assertEquals(UserNameActivity.class.getName(), Host.nextScreen(launcher));
        assertTrue(launcher.isFinishing());

        // Saving a name and city is what moves a later launch on to HomeActivity.
        Host.saveNameAndCity(context, "Asha", "Pune");

        launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), Host.nextScreen(launcher));
    }

    @Test
    public void phoneSignInStoresTheUserAndRoutesOn() {
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        launcher.findViewById(R.id.btn_sign_in).performClick();
        // Answers the started sign-in with this phone number. The cancellation test passes null
        // instead.
        Host.answerSignIn(launcher, "+919850100002");

        String success = context.getString(R.string.txt_sign_in_success);
        // Sign-in completes asynchronously, so wait for the success toast before reading the store
        // and the dialog.
        Host.await(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("+919850100002", UserStore.getInstance(context).getLoggedInUser().telephone);
        assertFalse(launcher.progressDialog.isShowing());
        assertEquals(UserNameActivity.class.getName(), Host.nextScreen(launcher));
    }

    @Test
    public void cancelledSignInShowsTheError() {
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        launcher.findViewById(R.id.btn_sign_in).performClick();
        Host.answerSignIn(launcher, null);

        assertEquals(context.getString(R.string.txt_sign_in_err_2), ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.progressDialog.isShowing());
        // A cancelled sign-in stores no user.
        assertNull(UserStore.getInstance(context).getLoggedInUser());
    }

    @Test
    public void signInAnsweredWithoutAUserShowsTheErrorAndSignsOut() {
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        launcher.findViewById(R.id.btn_sign_in).performClick();
        // Takes the sign-in request the launcher started and answers it with RESULT_OK and an
        // empty intent, which is an OK result that carries no user.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent());

        // showedToast is used because the sign-out error toast later replaces this one as the
        // latest.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.txt_sign_in_err_3)));
        assertFalse(launcher.progressDialog.isShowing());
        // the LogoutTask path: nobody is signed in on the server either
        String signOutError = context.getString(R.string.txt_signed_out_err_1, 0);
        Host.await(() -> signOutError.equals(ShadowToast.getTextOfLatestToast()));
    }
}
