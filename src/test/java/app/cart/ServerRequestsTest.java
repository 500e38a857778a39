/*
 * Checks the app's request classes against the CartServerStandIn server; here, that a session
 * token the server rejects ends the local sign-in.
 */
package app.cart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorverex.momocart.Host;

import app.database.UserStore;
import app.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's request classes against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Clears the app's singletons and starts the server before the application context is
        // read.
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aBadSessionTokenSignsTheUserOut() {
        // Sign-in must succeed so that a user_info row exists for the update to overwrite.
        assertTrue(Host.signIn(context, "+919800000002"));
        // a session the server no longer knows: it answers 1001 and the app drops the session
        UserStore.getInstance(context).dbHelper.getWritableDatabase()
                .execSQL("UPDATE user_info SET token = ?", new Object[]{"not-a-session"});

        // The error slot is not read; only the failed result and the cleared token are checked.
        assertFalse(Host.fetchUserDetails(context, new int[1]));
        assertNull(AppUtils.getUserToken(context));
    }
}
