/*
 * Robolectric test of password reset. It starts from a new DeviceStandIn and goes through the
 * login screens to mobile verification, then asks for an SMS code. It types the code read back
 * through Accounts.code, sets a new password on ForgotPasswordActivity, and expects to reach
 * MainActivity.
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
public class ForgotPasswordTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void resetsThePasswordWithTheSmsCodeThenLogsInWithTheNewOne() throws Exception {
        Accounts.signUp("grace", "+16502532002", "secret1");
        DeviceStandIn phone = new DeviceStandIn();
        // No login helper is used here, because the flow has to begin on LoginActivity.
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "LoginEmailActivity", "tap loginBtn");
        Screens.until(phone, "VerifyMobileActivity", "tap forgotPasswordTextView");
        // The number is typed without the +1 prefix it was registered with.
        phone.drive("type mobileNumTextView 6502532002", "tap sendButton", "wait 1000");
        // Accounts.code supplies the SMS code for the same number.
        Screens.until(phone, "ForgotPasswordActivity", "type verificationCodeEditText " + Accounts.code("+16502532002"), "tap buttonNext");
        String shown = Screens.until(phone, "MainActivity", "type passwordEditText newpass1", "type confirmPasswordEditText newpass1", "tap confirmButton");
        // Only the text from the last "activity: " marker on is checked, so the final screen must
        // be MainActivity.
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));
    }
}
