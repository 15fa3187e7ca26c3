/*
 * Robolectric end-to-end tests of account settings. Accounts are signed up and blocked over HTTP,
 * then a scripted device logs in and moves through the screens. Each step list goes to
 * Screens.until or drive, and the returned screen text is checked for toasts, view texts and the
 * current activity. Both tests reach the number screen the same way, by confirming the password in
 * a dialog.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Fixed width, height and density make the view dumps the assertions read the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountSettingsTest {
    @BeforeClass
    public static void server() {
        // Called once before any test; block builds its request URL from the same base.
        ServerStandIn.url();
    }

    @Test
    public void aUserChangesTheirMobileNumberBySmsCodeUnblocksAUserThenDeactivatesTheAccount() throws Exception {
        // The blocking is set up before login, so the blocked-users list holds exactly one entry.
        JSONObject blocked = Accounts.signUp("accountblocked", "+15550170122", "secret12");
        block(Accounts.signUp("accountme", "+15550170121", "secret12"), blocked);
        DeviceStandIn phone = Screens.logIn("accountme", "secret12");
        Screens.tab(phone, "navSettings");
        Screens.until(phone, "AccountSettingsActivity", "tap accountLayout", "wait 800", "type dialogMessageEditText secret12", "tap positiveButton");

        Screens.until(phone, "VerifyMobileActivity", "tap numberLayout", "wait 800", "tap changeMobileButton");
        phone.drive("type mobileNumTextView 2015551721", "tap sendButton", "wait 1000");
        // The number is typed without a country code, but the verification code is looked up for
        // the full form the screen is expected to show.
        String shown = Screens.until(phone, "ChangeMobileNumberActivity", "type verificationCodeEditText " + Accounts.code("+12015551721"), "tap buttonNext");
        assertTrue(shown, shown.contains("toast: Your mobile number has been changed."));
        assertTrue(shown, shown.contains("numberText AppCompatTextView \"+12015551721\""));

        shown = Screens.until(phone, "ConnectionsActivity", "back", "wait 500", "tap blockedUsersLayout", "wait 1000");
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"accountblocked Lovelace\""));
        // The list is reopened after the unblock, so the empty list reflects what was loaded
        // again, not only the removed row.
        shown = phone.drive("item eyesUpRecycler 0 unblockButton", "wait 500", "tap positiveButton", "wait 1000", "back", "wait 500", "tap blockedUsersLayout", "wait 1500", "screen");
        assertTrue(shown, shown.contains("eyesUpRecycler RecyclerView items=0"));

        Screens.until(phone, "DeactivateAccountActivity", "back", "wait 500", "tap deactivateLayout");
        shown = Screens.until(phone, "LoginEmailActivity", "tap deactivateButton", "wait 500", "tap positiveButton");
        // Only the text after the last activity line is checked, so earlier activities in the dump
        // cannot satisfy the assertion.
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("LoginEmailActivity"));
    }

    /** Job 31: the change-number screen shows its title and goes back; a search filters the blocked users. */
    @Test
    public void theChangeNumberScreenGoesBackAndASearchFiltersTheBlockedUsers() throws Exception {
        JSONObject me = Accounts.signUp("filterme", "+15550170131", "secret12");
        // Two blocked users, so the search can show one and hide the other.
        block(me, Accounts.signUp("filterann", "+15550170132", "secret12"));
        block(me, Accounts.signUp("filterbob", "+15550170133", "secret12"));
        DeviceStandIn phone = Screens.logIn("filterme", "secret12");
        Screens.tab(phone, "navSettings");
        Screens.until(phone, "AccountSettingsActivity", "tap accountLayout", "wait 800", "type dialogMessageEditText secret12", "tap positiveButton");
        String shown = Screens.until(phone, "VerifyMobileActivity", "tap numberLayout", "wait 800", "tap changeMobileButton");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"Mobile Number\""));
        shown = Screens.until(phone, "ChangeMobileNumberActivity", "back");
        // As above, only the latest activity line in the dump counts.
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("ChangeMobileNumberActivity"));

        shown = Screens.until(phone, "ConnectionsActivity", "back", "wait 500", "tap blockedUsersLayout", "wait 1000");
        assertTrue(shown, shown.contains("\"filterann Lovelace\"") && shown.contains("\"filterbob Lovelace\""));
        shown = phone.drive("type searchView bob", "wait 1500", "screen");
        assertTrue(shown, shown.contains("\"filterbob Lovelace\"") && !shown.contains("\"filterann Lovelace\""));
    }

    /**
     * Sends a form request with isBlock=true for whom's id, with who's access token as the raw
     * Authorization header. Writing a body makes HttpURLConnection send a POST. Any status other
     * than 200 throws with that status.
     */
    private static void block(JSONObject who, JSONObject whom) throws Exception {
        String id = whom.getJSONObject("user").getString("_id");
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStandIn.url() + "api/v1/users/" + id + "/blocking").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", who.getString("accessToken"));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) { out.write("isBlock=true".getBytes(StandardCharsets.UTF_8)); }
        if (c.getResponseCode() != 200) throw new IllegalStateException("blocking -> " + c.getResponseCode());
    }
}
