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
public class AccountSettingsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aUserChangesTheirMobileNumberBySmsCodeThenDeactivatesTheAccount() throws Exception {
        Accounts.signUp("accountme", "+15550170121", "secret12");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        String shown = Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText accountme", "type passwordEditText secret12", "tap loginButton");
        if (shown.contains("system: ")) phone.drive("back"); // the main screen's permission request
        Screens.tab(phone, "navSettings");
        Screens.until(phone, "AccountSettingsActivity", "tap accountLayout", "wait 800", "type dialogMessageEditText secret12", "tap positiveButton");

        Screens.until(phone, "VerifyMobileActivity", "tap numberLayout", "wait 800", "tap changeMobileButton");
        phone.drive("type mobileNumTextView 2015551721", "tap sendButton", "wait 1000");
        shown = Screens.until(phone, "ChangeMobileNumberActivity", "type verificationCodeEditText " + Accounts.code("+12015551721"), "tap buttonNext");
        assertTrue(shown, shown.contains("toast: Your mobile number has been changed."));
        assertTrue(shown, shown.contains("numberText AppCompatTextView \"+12015551721\""));

        Screens.until(phone, "DeactivateAccountActivity", "back", "wait 500", "tap deactivateLayout");
        shown = Screens.until(phone, "LoginEmailActivity", "tap deactivateButton", "wait 500", "tap positiveButton");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("LoginEmailActivity"));
    }
}
