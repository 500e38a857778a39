/*
 * Starts the launcher activity with nobody signed in and checks that it offers sign-in, after
 * confirming that Robolectric created the application class named in the manifest.
 */
package com.lorverex.momocart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;


import com.lorverex.momocart.activities.AppLaunchActivity;
import com.lorverex.momocart.application.Momocart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it: the Momocart application from the manifest, then the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Signs FirebaseAuth out, so no user carries over from an earlier test.
        Host.reset();
    }

    @Test
    public void launcherShowsSignInWhenNobodyIsSignedIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Momocart);
        // setup runs the activity through create, start and resume, as a launch would.
        AppLaunchActivity activity = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sign_in).getVisibility());
    }
}
