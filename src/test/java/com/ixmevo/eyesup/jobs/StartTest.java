/*
 * Checks how the app starts on a driven phone against the test server: a fresh install lands on
 * the login screen, and a raised minimum version turns a login attempt into an update prompt. It
 * also checks that a logged-in phone reports the server going down, then shows Connected again and
 * gets live events once the server returns. Each test builds its own DeviceStandIn, and Accounts
 * calls set up the users, follows, messages and the minimum version on the server.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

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
public class StartTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void freshInstallGoesFromTheLauncherToLogin() throws Exception {
        DeviceStandIn phone = new DeviceStandIn();
        String shown = Screens.until(phone, "LoginActivity");
        assertTrue(shown, shown.contains("getStartedBtn AppCompatButton \"Get started\""));
        assertTrue(shown, shown.contains("loginBtn AppCompatButton \"Login\""));
    }

    @Test
    public void anAppOlderThanTheServerWantsIsAskedToUpdate() throws Exception {
        // The finally block runs even when an assertion fails, so later tests in this process see
        // minVersion("") and not this raised value.
        Accounts.minVersion("99");
        try {
            DeviceStandIn phone = new DeviceStandIn();
            Screens.until(phone, "LoginActivity");
            // The commands go as far as a login attempt, and untilShows waits for actionButton,
            // the Update button the assertion then checks.
            String shown = Screens.untilShows(phone, "actionButton", "tap loginBtn", "type emailEditText someone", "type passwordEditText secret12", "tap loginButton");
            assertTrue(shown, shown.contains("headerTitleText AppCompatTextView \"New version available\"") && shown.contains("actionButton AppCompatButton \"Update\""));
        } finally {
            Accounts.minVersion("");
        }
    }

    /** Job 1: the server stops under a logged-in user, the app says so; once it answers again the sockets are back (a follower's badge comes live), after a long outage too. */
    @Test
    public void theServerStopsAndStartsAgainUnderALoggedInUserThenLiveUpdatesComeBack() throws Exception {
        // The fan account follows and later messages the logged-in one, so each live event appears
        // as a badge on the phone.
        JSONObject me = Accounts.signUp("restartme", "+15550160101", "secret12");
        JSONObject fan = Accounts.signUp("restartfan", "+15550160102", "secret12");
        DeviceStandIn phone = Screens.logIn("restartme", "secret12");
        phone.drive("wait 1000");
        // The assertion that follows shows that restart(true) leaves the server unreachable, and
        // restart(false) brings it back.
        ServerStandIn.restart(true);
        String shown = Screens.untilShows(phone, "Can't connect right now");
        assertTrue(shown, shown.contains("\"Can't connect right now\""));

        ServerStandIn.restart(false);
        shown = Screens.untilShows(phone, "\"Connected\"");
        assertTrue(shown, shown.contains("\"Connected\""));
        // The follow comes only after Connected shows, so the badge can arrive only over the
        // connection made after the restart.
        Accounts.follow(fan, me);
        shown = Screens.untilShows(phone, "notificationBadge View");
        assertTrue(shown, shown.contains("notificationBadge View"));

        // A long outage (the server checks fail again and again meanwhile) ends the same way: a message comes live.
        ServerStandIn.restart(true);
        shown = Screens.untilShows(phone, "Can't connect right now");
        assertTrue(shown, shown.contains("\"Can't connect right now\""));
        // Thirty seconds of real time pass on the phone while the server stays down, before it
        // comes back.
        phone.drive("wait 30000");
        ServerStandIn.restart(false);
        shown = Screens.untilShows(phone, "\"Connected\"");
        assertTrue(shown, shown.contains("\"Connected\""));
        Accounts.message(fan, me, "Welcome back", null);
        shown = Screens.untilShows(phone, "chatBadge View");
        assertTrue(shown, shown.contains("chatBadge View"));
    }
}
