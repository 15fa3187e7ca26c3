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

    @Test
    public void quickLoginOfTheKnownUserThenSwitchToAnotherAccount() throws Exception {
        Accounts.signUp("ida", "+16502535005", "secret1");
        Accounts.signUp("klmno", "+16502535006", "secret2");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "LoginEmailActivity", "tap loginBtn");
        Screens.until(phone, "MainActivity", "type emailEditText ida", "type passwordEditText secret1", "tap loginButton");
        Screens.tab(phone, "navSettings");
        phone.drive("tap logoutLayout");
        Screens.until(phone, "LoginEmailActivity", "tap positiveButton");
        Screens.until(phone, "StartMainActivity", "start .screens.activities.StartMainActivity");
        String shown = Screens.until(phone, "LoginQuickActivity", "tap button_login");
        assertTrue(shown, shown.contains("userNameTextView AppCompatTextView \"ida Lovelace\""));
        shown = Screens.until(phone, "MainActivity", "tap loginButton");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));

        Screens.tab(phone, "navSettings");
        phone.drive("tap logoutLayout");
        Screens.until(phone, "LoginEmailActivity", "tap positiveButton");
        Screens.until(phone, "LoginQuickActivity", "start .screens.activities.StartMainActivity", "tap button_login");
        Screens.until(phone, "LoginSwitchAccountActivity", "menu action_more", "item menuListRecycler 0");
        shown = Screens.until(phone, "MainActivity", "type emailEditText klmno", "type passwordEditText secret2", "tap loginButton",
                "tap navSettings");
        assertTrue(shown, shown.contains("userTextName AppCompatTextView \"klmno Lovelace\""));
    }
}
