package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogoutTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void logsOutThenTheNextStartAsksOnlyForThePasswordOfTheSavedProfile() throws Exception {
        Accounts.signUp("alan", "+16502534004", "secret1");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "LoginEmailActivity", "tap loginBtn");
        Screens.until(phone, "MainActivity", "type emailEditText alan", "type passwordEditText secret1", "tap loginButton");
        Screens.tab(phone, "navSettings");
        phone.drive("tap logoutLayout");
        Screens.until(phone, "LoginEmailActivity", "tap positiveButton");
        String shown = Screens.until(phone, "LoginEmailActivity", "back", "start .screens.activities.ServerHealthActivity", "wait 3000");
        assertTrue(shown, shown.contains("userNameTextView AppCompatTextView \"alan Lovelace\""));
        shown = Screens.until(phone, "MainActivity", "type passwordEditText secret1", "tap loginButton");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLogsTheUserOut() throws Exception {
        Accounts.signUp("edsger", "+16502534007", "secret1");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "LoginEmailActivity", "tap loginBtn");
        Screens.until(phone, "MainActivity", "type emailEditText edsger", "type passwordEditText secret1", "tap loginButton");
        Accounts.endSession(ServerRepository.INSTANCE.getCurrentDevice().getAccessToken());
        String shown = Screens.until(phone, "LoginEmailActivity", "tap notificationButton");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("LoginEmailActivity"));
    }
}
