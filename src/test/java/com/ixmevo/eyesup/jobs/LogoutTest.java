/*
 * Holds two logout paths. The first is the user's own logout from settings: it must show the login
 * screen with the saved profile and clear the stored login state, while the server still accepts
 * the old token. The second is a session ended on the server, which the app must answer by
 * returning to LoginEmailActivity.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import com.ixmevo.eyesup.preferences.PreferenceStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogoutTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** Logout ends the session on the phone only: the login screen shows the saved profile, the stored login state is cleared, and the stored device's token still serves quick login. */
    @Test
    public void logsOutToTheLoginScreenWithTheSavedProfileAndClearsTheStoredState() throws Exception {
        Accounts.signUp("alan", "+16502534004", "secret1");
        DeviceStandIn phone = Screens.logIn("alan", "secret1");
        // Captured before logout so the easy-login check can reuse it afterwards.
        String token = ServerRepository.INSTANCE.getCurrentDevice().getAccessToken();
        Screens.tab(phone, "navSettings");
        phone.drive("tap logoutLayout");
        String shown = Screens.until(phone, "LoginEmailActivity", "tap positiveButton", "wait 500");
        assertTrue(shown, shown.contains("userNameTextView AppCompatTextView \"alan Lovelace\""));
        // The default given is true, so false proves a false value was actually stored.
        assertFalse(PreferenceStore.INSTANCE.getBoolean(RuntimeEnvironment.getApplication(), "user_authenticate", true));
        // The default given is "?", so an empty result proves an empty value was stored rather
        // than the key being absent.
        assertEquals("", PreferenceStore.INSTANCE.getDecryptedString(RuntimeEnvironment.getApplication(), "user_logged_in", "?"));
        // A 200 reply shows that the server still honours the token the phone held before logging
        // out.
        assertEquals(200, Accounts.status("api/v1/auth/easy-login", token));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLogsTheUserOut() throws Exception {
        Accounts.signUp("edsger", "+16502534007", "secret1");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "LoginEmailActivity", "tap loginBtn");
        Screens.until(phone, "MainActivity", "type emailEditText edsger", "type passwordEditText secret1", "tap loginButton");
        // The server forgets the token while the app still holds it.
        Accounts.endSession(ServerRepository.INSTANCE.getCurrentDevice().getAccessToken());
        // Tapping the bell is the next action after the server dropped the session; the test
        // expects it to end on LoginEmailActivity.
        String shown = Screens.until(phone, "LoginEmailActivity", "tap notificationButton");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("LoginEmailActivity"));
    }
}
