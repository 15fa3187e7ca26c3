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
public class SignUpTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void newUserSignsUpAndReachesTheMainScreen() throws Exception {
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "UserAgreementActivity", "tap getStartedBtn");
        Screens.until(phone, "VerifyMobileActivity", "tap buttonNext");
        Screens.until(phone, "CountryActivity", "tap countryContainer");
        Screens.until(phone, "VerifyMobileActivity", "type searchEditText United States", "item countryRecycler 0");
        Screens.until(phone, "SignupPersonalInformationActivity", "type mobileNumTextView 2015550100", "tap sendButton",
                "sms +12015550100");
        Screens.until(phone, "SignupEmailPasswordActivity", "type firstNameEditText Ada", "type lastNameEditText Lovelace",
                "tap genderLayout", "item menuListRecycler 1", "tap buttonNext");
        Screens.until(phone, "SignupUserNameActivity", "type passwordEditText secret1",
                "type confirmPasswordEditText secret1", "tap buttonNext");
        String shown = Screens.until(phone, "SignupSuccessfulActivity", "type eyesUpIdEditText ada", "tap buttonFinish");
        assertTrue(shown, shown.contains("\"Welcome to EyesUp, Ada!\""));
        shown = Screens.until(phone, "MainActivity", "tap discover");
        assertTrue(shown, shown.contains("activity: com.ixmevo.eyesup.screens.activities.MainActivity"));
    }
}
