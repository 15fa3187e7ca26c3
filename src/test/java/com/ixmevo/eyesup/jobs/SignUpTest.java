package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the live sign-up first: SocketManager stays connected for an earlier test's user in the class's one process
public class SignUpTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aNewUserSignsUpWithAnEmailReachesTheMainScreenLiveThenLogsInWithTheEmail() throws Exception {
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
        shown = logOutThenLogInByEmail(phone, "ada@example.com", "secret1");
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

    /** A kept suggested EyesUp ID keeps the email too: a used email is refused at the email step, the next one logs in. */
    @Test
    public void theKeptSuggestedIdKeepsTheEmailGivenAfterAUsedOne() throws Exception {
        Accounts.email(Accounts.signUp("gracefan", "+12015550105", "secret1"), "used@example.com");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        String shown = toEmailStep(phone, "2015550104", "Grace", "used@example.com");
        for (int i = 0; i < 30 && !shown.contains("toast: "); i++) shown += phone.drive("wait 500");
        assertTrue(shown, shown.contains("toast: Email is already in use."));
        shown = Screens.until(phone, "SignupUserNameActivity", "type emailEditText grace@example.com", "tap buttonNext");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("eyesUpIdEditText AppCompatEditText \"gracehopper"));
        Screens.until(phone, "MainActivity", "tap buttonFinish", "tap discover");
        shown = logOutThenLogInByEmail(phone, "grace@example.com", "secret77");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));
    }

    /** On a phone that never logged in, a sign-up stopped at the EyesUp ID step goes on there after the launcher's login screen, and finishes. */
    @Test
    public void aSignUpStoppedAtTheIdStepOnANewPhoneGoesOnThereFromTheLauncher() throws Exception {
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        toEmailStep(phone, "2015550106", "Dora", "dora@example.com");
        Screens.until(phone, "SignupUserNameActivity");
        Screens.until(phone, "LoginActivity", "back", "start .screens.activities.ServerHealthActivity");
        Screens.until(phone, "SignupUserNameActivity", "tap loginBtn");
        String shown = Screens.until(phone, "SignupSuccessfulActivity", "type eyesUpIdEditText dora-h", "tap buttonFinish");
        assertTrue(shown, shown.contains("\"Welcome to EyesUp, Dora!\""));
        shown = Screens.until(phone, "MainActivity", "tap discover");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));
    }

    /** From the login screen of a new phone, Get started and the steps up to the email step's Next with this email; returns what it shows. */
    private static String toEmailStep(DeviceStandIn phone, String mobile, String firstName, String email) throws Exception {
        Screens.until(phone, "VerifyMobileActivity", "tap getStartedBtn", "tap buttonNext");
        Screens.until(phone, "SignupPersonalInformationActivity", "type mobileNumTextView " + mobile, "tap sendButton", "sms +1" + mobile);
        Screens.until(phone, "SignupEmailPasswordActivity", "type firstNameEditText " + firstName, "type lastNameEditText Hopper", "tap buttonNext");
        return phone.drive("type emailEditText " + email, "type passwordEditText secret77", "type confirmPasswordEditText secret77", "tap buttonNext");
    }

    /** From the main screen, Settings, Log out, then a login by this email; returns what it shows. */
    private static String logOutThenLogInByEmail(DeviceStandIn phone, String email, String password) throws Exception {
        Screens.tab(phone, "navSettings");
        Screens.until(phone, "LoginEmailActivity", "tap logoutLayout", "tap positiveButton");
        return Screens.until(phone, "MainActivity", "tap closeImageView", "type emailEditText " + email,
                "type passwordEditText " + password, "tap loginButton");
    }
}
