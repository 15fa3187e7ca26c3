/*
 * Changes a user's password through the settings screens, then logs out and checks that the old
 * password is refused and the new one accepted.
 */
package com.ixmevo.eyesup.jobs;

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
public class ChangePasswordTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aUserChangesTheirPasswordAndLogsInWithTheNewOne() throws Exception {
        Accounts.signUp("passwordme", "+15550107201", "secret12");
        DeviceStandIn phone = Screens.logIn("passwordme", "secret12");
        // Opening account settings first asks for the current password in a dialog.
        String shown = phone.drive("tap navSettings", "wait 500", "tap accountLayout", "wait 1000", "screen");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"Enter your password\""));
        // The dialog must be confirmed with the right password before AccountSettingsActivity
        // opens.
        shown = Screens.until(phone, "AccountSettingsActivity", "type dialogMessageEditText secret12", "tap positiveButton", "wait 1000");
        assertTrue(shown, shown.contains("\"Change password\""));
        shown = Screens.until(phone, "ChangePasswordActivity", "tap passwordLayout", "wait 500");
        shown = phone.drive("type passwordEditText newsecret34", "type confirmPasswordEditText newsecret34", "tap confirmButton", "wait 1500", "screen");
        assertTrue(shown, shown.contains("toast: Your password has been changed."));
        assertTrue(shown, shown.contains("activity: com.ixmevo.eyesup.screens.activities.settings.AccountSettingsActivity"));

        Screens.until(phone, "MainActivity", "back");
        Screens.tab(phone, "navSettings");
        phone.drive("tap logoutLayout");
        // Confirming the logout lands on LoginEmailActivity; the logins below type only a password
        // there.
        Screens.until(phone, "LoginEmailActivity", "tap positiveButton");
        shown = Screens.until(phone, "MainActivity", "type passwordEditText secret12", "tap loginButton", "wait 1500");
        // Only the dump's last activity line counts. It must still name LoginEmailActivity, so the
        // old password was refused.
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("LoginEmailActivity"));
        shown = Screens.until(phone, "MainActivity", "type passwordEditText newsecret34", "tap loginButton");
        // With the new password, that last line names MainActivity.
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));
    }
}
