/*
 * Robolectric test that follows a friend from the Following list through their profile and
 * settings to blocking them, then finds them in the Blocked users list. Accounts seeds the pair
 * and renames the friend with a percent sign, so every check of the name also proves it is shown
 * as plain text. Screens.until moves between activities, and the asserts read the screen text it
 * returns.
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
public class ConnectionsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aUserSeesWhomTheyFollowBlocksOneInTheirSettingsAndFindsThemInTheBlockedList() throws Exception {
        JSONObject me = Accounts.signUp("connme", "+15550160101", "secret12");
        JSONObject pal = Accounts.signUp("connpal", "+15550160102", "secret12");
        Accounts.befriend(me, pal);
        Accounts.api(pal, "api/v1/me", new JSONObject().put("firstName", "connpal 100%")); // a % in a name is text, not a format
        DeviceStandIn phone = Screens.logIn("connme", "secret12");

        Screens.tab(phone, "navSettings");
        // followLayout on the settings tab opens the Following list.
        String shown = Screens.until(phone, "ConnectionsActivity", "tap followLayout", "wait 1000");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"Following\""));
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"connpal 100% Lovelace\""));

        shown = Screens.until(phone, "ContactActivity", "item eyesUpRecycler 0", "wait 1000");
        // Item 2 of the profile's toolbar menu leads to OtherUserSettingsActivity.
        shown = Screens.until(phone, "OtherUserSettingsActivity", "tap toolbarRightButton", "wait 500", "item menuListRecycler 2", "wait 1000");
        assertTrue(shown, shown.contains("titleText EmojiAppCompatTextView \"connpal 100% Lovelace\""));
        shown = phone.drive("tap blockSwitch", "wait 500", "screen");
        // The block dialog uses the first name only, with the percent sign intact.
        assertTrue(shown, shown.contains("dialogMessageText AppCompatTextView \"Block connpal 100%?\""));
        // Confirming the block returns to the profile.
        shown = Screens.until(phone, "ContactActivity", "tap positiveButton", "wait 1000");

        // Two backs return to the settings tab. The account screen opens only after the password
        // is typed into the dialog and confirmed.
        Screens.until(phone, "AccountSettingsActivity", "back", "back", "wait 500", "tap accountLayout", "wait 800", "type dialogMessageEditText secret12", "tap positiveButton");
        shown = Screens.until(phone, "ConnectionsActivity", "tap blockedUsersLayout", "wait 1000");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"Blocked users\""));
        // The blocked user is listed under their full name.
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"connpal 100% Lovelace\""));
    }
}
