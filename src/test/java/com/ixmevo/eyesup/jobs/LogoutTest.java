package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertEquals;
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
    public void logsOutThenTheServerRefusesTheOldTokenAndTheNextStartOffersTheSavedAccount() throws Exception {
        Accounts.signUp("alan", "+16502534004", "secret1");
        DeviceStandIn phone = Screens.logIn("alan", "secret1");
        String token = ServerRepository.INSTANCE.getCurrentDevice().getAccessToken();
        Screens.tab(phone, "navSettings");
        phone.drive("tap logoutLayout");
        Screens.until(phone, "LoginEmailActivity", "tap positiveButton", "wait 500");
        assertEquals(401, Accounts.status("api/v1/auth/easy-login", token));
        Screens.until(phone, "StartMainActivity", "back", "start .screens.activities.ServerHealthActivity", "wait 3000");
        String shown = Screens.until(phone, "LoginQuickActivity", "tap button_login");
        assertTrue(shown, shown.contains("userNameTextView AppCompatTextView \"alan Lovelace\""));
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
