/*
 * Checks the saved-account login. After a logout, the start screen offers quick login to the last
 * account, with no password. A second logout then leads to the switch-account screen, where an
 * email login first fails with a wrong password and then succeeds. Each logout is confirmed, and
 * the app is then brought to its start screen through ServerHealthActivity.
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
public class QuickLoginTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** Job 5: after a logout the launcher's start screen offers the saved account, whose quick login reaches the main screen with no password; the switch screen takes an email (capitals and a hyphen too) after a wrong password. */
    @Test
    public void theLauncherOffersQuickLoginThenSwitchToAnotherAccountByEmail() throws Exception {
        Accounts.signUp("ida", "+16502535005", "secret1");
        Accounts.email(Accounts.signUp("grace", "+16502535006", "secret2"), "grace-lee@example.com");
        DeviceStandIn phone = Screens.logIn("ida", "secret1");
        Screens.tab(phone, "navSettings");
        phone.drive("tap logoutLayout");
        // The positive button confirms the logout, which leaves the phone on the email login
        // screen.
        Screens.until(phone, "LoginEmailActivity", "tap positiveButton");
        // Back leaves the email login, and starting ServerHealthActivity leads on to the start
        // screen within the polls.
        Screens.until(phone, "StartMainActivity", "back", "start .screens.activities.ServerHealthActivity", "wait 3000");
        String shown = Screens.until(phone, "LoginQuickActivity", "tap button_login");
        assertTrue(shown, shown.contains("userNameTextView AppCompatTextView \"ida Lovelace\""));
        shown = Screens.until(phone, "MainActivity", "tap loginButton");
        // Only the dump after the last "activity: " is checked, because earlier dumps in the
        // output still name other screens.
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));

        // Back closes a permission request that the main screen may show, as Screens.logIn does.
        if (shown.contains("system: ")) phone.drive("back");
        Screens.tab(phone, "navSettings");
        phone.drive("tap logoutLayout");
        Screens.until(phone, "LoginEmailActivity", "tap positiveButton");
        Screens.until(phone, "StartMainActivity", "back", "start .screens.activities.ServerHealthActivity", "wait 3000");
        Screens.until(phone, "LoginQuickActivity", "tap button_login");

        // The first entry of the more menu opens the switch-account screen.
        Screens.until(phone, "LoginSwitchAccountActivity", "menu action_more", "item menuListRecycler 0");
        shown = phone.drive("type emailEditText Grace-Lee@example.com", "type passwordEditText wrong2", "tap loginButton", "wait 1000", "screen");
        assertTrue(shown, shown.contains("toast: Invalid credentials"));
        // The trailing newline makes the button text exactly "Login", and the missing
        // layoutAnimation shows that the loading state has ended.
        assertTrue(shown, shown.contains("loginButton AppCompatButton \"Login\"\n") && !shown.contains("layoutAnimation"));
        shown = Screens.until(phone, "MainActivity", "type passwordEditText secret2", "tap loginButton", "tap navSettings");
        assertTrue(shown, shown.contains("userTextName AppCompatTextView \"grace Lovelace\""));
    }
}
