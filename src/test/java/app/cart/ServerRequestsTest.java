package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorverex.momocart.Host;

import app.database.UserStore;
import app.model.UserInfo;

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
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signInThenReadTheUserBack() {
        assertTrue(Host.signIn(context, "+919800000001"));
        UserInfo user = UserStore.getInstance(context).getLoggedInUser();
        assertEquals("+919800000001", user.telephone);

        int[] lastError = new int[1];
        assertTrue(Host.fetchUserDetails(context, lastError));
        assertEquals(0, lastError[0]);
        assertEquals(user.pubToken, UserStore.getInstance(context).getLoggedInUser().pubToken);
    }

    @Test
    public void aBadSessionTokenAnswers1001() {
        assertTrue(Host.signIn(context, "+919800000002"));
        // a session the server no longer knows
        UserStore.getInstance(context).dbHelper.getWritableDatabase()
                .execSQL("UPDATE user_info SET token = ?", new Object[]{"not-a-session"});

        int[] lastError = new int[1];
        assertFalse(Host.fetchUserDetails(context, lastError));
        assertEquals(1001, lastError[0]);
    }
}
