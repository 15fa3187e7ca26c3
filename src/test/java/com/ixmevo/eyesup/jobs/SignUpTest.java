package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import org.json.JSONObject;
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
    public void newUserSignsUpWithAnEmailReachesTheMainScreenLiveThenLogsInWithTheEmail() throws Exception {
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
        Screens.until(phone, "SignupUserNameActivity", "type emailEditText ada@example.com", "type passwordEditText secret1",
                "type confirmPasswordEditText secret1", "tap buttonNext");
        String shown = Screens.until(phone, "SignupSuccessfulActivity", "type eyesUpIdEditText ada", "tap buttonFinish");
        assertTrue(shown, shown.contains("\"Welcome to EyesUp, Ada!\""));
        shown = Screens.until(phone, "MainActivity", "tap discover");
        assertTrue(shown, shown.contains("activity: com.ixmevo.eyesup.screens.activities.MainActivity"));

        // The sockets are up after sign-up (a follower's badge comes live), and the email logs in.
        Accounts.follow(Accounts.signUp("adafan", "+12015550101", "secret1"), new JSONObject().put("user",
                new JSONObject().put("_id", ServerRepository.INSTANCE.getCurrentDevice().getUser().get_id())));
        shown = Screens.untilShows(phone, "notificationBadge View");
        assertTrue(shown, shown.contains("notificationBadge View"));
        Screens.tab(phone, "navSettings");
        Screens.until(phone, "LoginEmailActivity", "tap logoutLayout", "tap positiveButton");
        shown = Screens.until(phone, "MainActivity", "tap closeImageView", "type emailEditText ada@example.com",
                "type passwordEditText secret1", "tap loginButton");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));
    }

    /** A sign-up stopped after the email step (the account exists) resumes at the EyesUp ID step on the next start, with the server's username, and finishes. */
    @Test
    public void aSignUpStoppedAfterTheEmailStepResumesAtTheIdStep() throws Exception {
        Accounts.signUp("charles", "+12015550103", "secret1");
        DeviceStandIn phone = Screens.logIn("charles", "secret1"); // a phone that has logged in before starts at the start screen
        Screens.tab(phone, "navSettings");
        phone.drive("tap logoutLayout");
        Screens.until(phone, "LoginEmailActivity", "tap positiveButton");
        Screens.until(phone, "VerifyMobileActivity", "tap newAccountTextView", "tap buttonNext");
        Screens.until(phone, "SignupPersonalInformationActivity", "type mobileNumTextView 2015550102", "tap sendButton", "sms +12015550102");
        Screens.until(phone, "SignupEmailPasswordActivity", "type firstNameEditText Bob", "type lastNameEditText Babbage", "tap buttonNext");
        Screens.until(phone, "SignupUserNameActivity", "type emailEditText bob@example.com", "type passwordEditText secret1",
                "type confirmPasswordEditText secret1", "tap buttonNext");
        String shown = Screens.until(phone, "SignupUserNameActivity", "start .screens.activities.ServerHealthActivity");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("eyesUpIdEditText AppCompatEditText \"bobbabbage"));
        shown = Screens.until(phone, "SignupSuccessfulActivity", "type eyesUpIdEditText bob", "tap buttonFinish");
        assertTrue(shown, shown.contains("\"Welcome to EyesUp, Bob!\""));
    }
}
