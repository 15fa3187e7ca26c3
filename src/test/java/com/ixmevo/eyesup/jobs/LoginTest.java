/*
 * Checks login by user name after a refused password. On the login screen the wrong password must
 * produce the "Invalid credentials" message. Retyping the right password in the same screen must
 * then end on MainActivity.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void logsInByUserNameAfterTheServerRefusedAWrongPassword() throws Exception {
        Accounts.signUp("ada", "+16502531001", "secret1");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "LoginEmailActivity", "tap loginBtn");
        String shown = phone.drive("type emailEditText ada", "screen");
        // Typing a bare user name must not trigger the ID format warning, so a name is accepted in
        // the email field.
        assertFalse(shown, shown.contains("EyesUp ID can only use"));
        shown = phone.drive("type passwordEditText wrong1", "tap loginButton", "wait 1000", "screen");
        assertTrue(shown, shown.contains("messageError AppCompatTextView \"Invalid credentials\""));
        // Only the password field is retyped; the user name stays from the failed attempt.
        shown = Screens.until(phone, "MainActivity", "type passwordEditText secret1", "tap loginButton");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));
    }
}
