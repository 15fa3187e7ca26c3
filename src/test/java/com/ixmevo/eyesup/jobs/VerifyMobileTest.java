/*
 * Checks that on the mobile number step a wrong verification code shows an error and keeps the
 * phone on VerifyMobileActivity, while the code delivered by the sms command moves it on to the
 * personal information step.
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
public class VerifyMobileTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** A wrong code shows the message and stays; the SMS with the right code fills it in and goes on. */
    @Test
    public void wrongCodeIsRefusedAndTheSmsCodeGoesOn() throws Exception {
        DeviceStandIn phone = new DeviceStandIn();
        // The activity is opened directly, and start puts EXTRA_ACTION=0 in as an int extra
        // because the value is all digits.
        Screens.until(phone, "VerifyMobileActivity", "start .screens.activities.VerifyMobileActivity EXTRA_ACTION=0");
        // The wait lets the refusal appear before screen prints the views that the assertions
        // search.
        String shown = phone.drive("type mobileNumTextView 2015550101", "tap sendButton",
                "type verificationCodeEditText 99999", "tap buttonNext", "wait 500", "screen");
        assertTrue(shown, shown.contains("invalidCodeTextView AppCompatTextView \"Invalid verification code.\""));
        assertTrue(shown, shown.contains("activity: com.ixmevo.eyesup.screens.activities.VerifyMobileActivity"));
        shown = Screens.until(phone, "SignupPersonalInformationActivity", "sms +12015550101");
        assertTrue(shown, shown.contains("activity: com.ixmevo.eyesup.screens.activities.signup.SignupPersonalInformationActivity"));
    }
}
