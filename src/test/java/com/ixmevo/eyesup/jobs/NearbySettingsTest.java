/*
 * Covers the Nearby settings and the contacts tab's Nearby grid. The first test changes the range
 * and hides the user, reopens the settings to see both kept, and checks the hidden and empty
 * pages. The second places four accounts at fixed coordinates through the API and gives the phone
 * a location. It then checks the Women and All filters, a 5 km range, the Men nearby list with
 * distances, and the return from hidden. Finally it moves accounts away and back to check that
 * tapping Nearby again or Refresh reloads the grid. Many steps poll or wait because the lists
 * update asynchronously.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertFalse;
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
public class NearbySettingsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aUserHidesThemselvesFromNearbyAndTheSettingIsKept() throws Exception {
        Accounts.signUp("nearbyme", "+15550160201", "secret12");
        DeviceStandIn phone = Screens.logIn("nearbyme", "secret12");

        Screens.tab(phone, "navSettings");
        String shown = Screens.until(phone, "NearbySettingsActivity", "tap nearbyLayout", "wait 1000");
        // A fresh account starts visible, with a range of 50 km.
        assertTrue(shown, shown.contains("nearbySwitch SwitchCompat checked"));
        assertTrue(shown, shown.contains("nearbyDistanceText AppCompatTextView \"50 km\""));
        // The asserts pair slider value 120 with "20 km".
        shown = phone.drive("slide nearbyDistance 120", "screen");
        assertTrue(shown, shown.contains("nearbyDistanceText AppCompatTextView \"20 km\""));
        // Leaving through toolbarLeftTextButton with changes pending asks for confirmation before
        // returning to MainActivity.
        shown = phone.drive("tap nearbySwitch", "tap toolbarLeftTextButton", "wait 500", "screen");
        assertTrue(shown, shown.contains("positiveButton AppCompatButton \"Confirm\""));
        Screens.until(phone, "MainActivity", "tap positiveButton", "wait 1000");

        // Reopening the settings proves both the switch and the range were kept.
        shown = Screens.until(phone, "NearbySettingsActivity", "tap nearbyLayout", "wait 1000");
        assertTrue(shown, shown.contains("nearbySwitch SwitchCompat unchecked"));
        assertTrue(shown, shown.contains("nearbyDistanceText AppCompatTextView \"20 km\""));
        Screens.until(phone, "MainActivity", "back");
        Screens.tab(phone, "navContacts"); // the hidden user's Nearby page says so
        // Tapping the "Nearby" tab while hidden must show the hidden message and a nearbyButton.
        shown = Screens.untilShows(phone, "emptyTitleText AppCompatTextView \"You are hidden\"", "tap \"Nearby\"", "wait 1000");
        assertTrue(shown, shown.contains("nearbyButton AppCompatButton"));
        shown = phone.drive("tap \"Suggested\"", "wait 1000", "tap \"Active\"", "wait 1000", "screen"); // Suggested reloads the Active list as a list of friends
        assertTrue(shown, shown.contains("emptyTitleText AppCompatTextView \"No friends yet\""));
    }

    /** Job 24: from the contacts tab's Nearby grid, holding Men opens the men nearby, each with the grid's distance; job 32: the hidden page's "Nearby settings" shows the grid again; job 23: a reload shows who is near now. */
    @Test
    public void holdingTheNearbyGridsMenFilterShowsTheMenNearbyWithTheirDistance() throws Exception {
        Accounts.signUp("gridme", "+15550160211", "secret12");
        JSONObject man = Accounts.signUp("gridman", "+15550160212", "secret12");
        // Only gridman is given gender 0; gridwoman and gridfar keep whatever sign-up gave them.
        Accounts.api(man, "api/v1/me", new JSONObject().put("gender", 0));
        // All four points share longitude 16.37, so distances follow from latitude at about 111 km
        // per degree. The phone sits at 48.205, which puts gridman at 48.21 and gridwoman at 48.2
        // about 0.56 km away each, and gridfar at 48.29 about 9.4 km away.
        Accounts.api(man, "api/v1/me/nearby/settings", new JSONObject().put("lat", 48.21).put("lng", 16.37));
        JSONObject woman = Accounts.signUp("gridwoman", "+15550160213", "secret12"); // signs up as a woman
        Accounts.api(woman, "api/v1/me/nearby/settings", new JSONObject().put("lat", 48.2).put("lng", 16.37));
        JSONObject far = Accounts.signUp("gridfar", "+15550160214", "secret12");
        Accounts.api(far, "api/v1/me/nearby/settings", new JSONObject().put("lat", 48.29).put("lng", 16.37)); // 9.5 km away
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "MainActivity", "tap loginBtn", "type emailEditText gridme", "type passwordEditText secret12", "tap loginButton");
        Screens.tab(phone, "navContacts");
        phone.drive("allow", "location 48.205 16.37"); // the Nearby grid asked for location; the phone has a fix
        // Waits until gridman appears in the grid before checking the filter labels.
        String shown = Screens.untilShows(phone, "nameText AppCompatTextView \"gridman\"", "tap \"Nearby\"", "wait 1000");
        assertTrue(shown, shown.contains("nearbyFilterMen AppCompatTextView \"Men\""));
        shown = phone.drive("wait 600", "tap nearbyFilterWomen", "wait 1000", "screen");
        // Polls up to 30 times at 500 ms (15 s) until gridman is gone and gridfar is shown under
        // Women; no assert follows, so a timeout lets the test carry on.
        for (int i = 0; i < 30 && (shown.contains("\"gridman\"") || !shown.contains("gridfar")); i++) shown = phone.drive("wait 500", "screen"); // the women nearby
        Screens.until(phone, "NearbySettingsActivity", "tap nearbyFilterSettings", "wait 1000");
        // With 5 km, gridfar at about 9.4 km falls outside and gridman at about 0.56 km stays
        // inside.
        phone.drive("slide nearbyDistance 105", "tap toolbarLeftTextButton", "wait 500"); // 5 km
        shown = Screens.until(phone, "MainActivity", "tap positiveButton", "wait 1000");
        // Polls up to 15 s for gridfar to leave; the assert after the All filter is what fails if
        // it never does.
        for (int i = 0; i < 30 && shown.contains("gridfar"); i++) shown = phone.drive("wait 500", "screen");
        shown = Screens.untilShows(phone, "nameText AppCompatTextView \"gridman\"", "wait 600", "tap nearbyFilterAll", "wait 1000");
        assertFalse(shown, shown.contains("gridfar")); // the first page within 5 km replaced what every filter held
        // A long press on the Men filter opens NearbyActivity, while a tap only filters the grid.
        Screens.until(phone, "NearbyActivity", "longtap nearbyFilterMen", "wait 1000");
        shown = Screens.untilShows(phone, "nameText AppCompatTextView \"gridman\"");
        assertTrue(shown, shown.contains("nearbyFilterText AppCompatTextView \"Men nearby\""));
        assertTrue(shown, shown.contains("nearbyDistanceText AppCompatTextView \"600m\"")); // 0.556 km
        assertFalse(shown, shown.contains("gridwoman"));
        assertFalse(shown, shown.contains("followText")); // its cells show no follow label

        Screens.until(phone, "NearbySettingsActivity", "back", "tap nearbyFilterSettings", "wait 1000"); // hidden, then "Nearby settings" on the hidden page
        // The switch starts checked here, so this tap hides the user, and the confirmation is
        // accepted.
        Screens.until(phone, "MainActivity", "tap nearbySwitch", "tap toolbarLeftTextButton", "wait 500", "tap positiveButton", "wait 1000");
        Screens.untilShows(phone, "emptyTitleText AppCompatTextView \"You are hidden\"", "wait 1000");
        // Tapping nearbyButton on the hidden page must bring the grid back with gridman in it.
        shown = Screens.untilShows(phone, "nameText AppCompatTextView \"gridman\"", "tap nearbyButton", "wait 1000");
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"gridman\"")); // the grid again
        // Switching to Active and back must keep the grid rather than the hidden page.
        shown = phone.drive("tap \"Active\"", "wait 1000", "tap \"Nearby\"", "wait 1000", "screen");
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"gridman\""));
        assertFalse(shown, shown.contains("You are hidden"));

        // At latitude 50.0 the account is about 200 km from the phone, far outside the 5 km range.
        Accounts.api(man, "api/v1/me/nearby/settings", new JSONObject().put("lat", 50.0).put("lng", 16.37)); // 200 km away
        Accounts.api(woman, "api/v1/me/nearby/settings", new JSONObject().put("lat", 50.0).put("lng", 16.37));
        shown = Screens.untilShows(phone, "emptyTitleText AppCompatTextView \"No one nearby\"", "wait 1000", "tap \"Nearby\""); // job 23: Nearby tapped again reloads a first page
        assertFalse(shown, shown.contains("gridman"));
        Accounts.api(man, "api/v1/me/nearby/settings", new JSONObject().put("lat", 48.21).put("lng", 16.37));
        // gridman is moved back within range, and Refresh alone must bring him back.
        shown = Screens.untilShows(phone, "nameText AppCompatTextView \"gridman\"", "tap \"Refresh\"", "wait 1000");
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"gridman\"")); // and so does Refresh
    }
}
