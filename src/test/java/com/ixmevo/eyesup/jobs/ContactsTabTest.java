/*
 * Robolectric test of the contacts tab. A friend of a friend appears under Suggested with a
 * mutual-friend line and can be followed from the row. The Nearby page asks for location, and the
 * Active page lists a friend only while their socket from Accounts.online is open. The test ends
 * by opening the followed user's profile directly to check that the follow held.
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
public class ContactsTabTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void theSuggestedTabOffersAFriendOfAFriendWhomTheUserFollowsAtOnce() throws Exception {
        JSONObject me = Accounts.signUp("tabme", "+15550160601", "secret12");
        JSONObject pal = Accounts.signUp("tabpal", "+15550160602", "secret12");
        Accounts.befriend(me, pal);
        JSONObject palpal = Accounts.signUp("tabpalpal", "+15550160603", "secret12");
        // pal is friends with both other accounts, which gives palpal a mutual link to me but no
        // direct one.
        Accounts.befriend(pal, palpal);
        DeviceStandIn phone = Screens.logIn("tabme", "secret12");

        String shown = Screens.tab(phone, "navContacts");
        if (shown.contains("system: ")) phone.drive("back"); // the contacts tab asks for location
        // The test waits for the no-location message on the Nearby page.
        shown = Screens.untilShows(phone, "emptyDescriptionText AppCompatTextView \"Turn on location to see people nearby.\"", "tap \"Nearby\"", "wait 1000");
        assertTrue(shown, shown.contains("nearbyButton AppCompatButton \"Turn on\"")); // no location: the Nearby page says so
        shown = phone.drive("tap \"Suggested\"", "wait 2000", "screen");
        // palpal must be suggested, with pal named as the mutual link.
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"tabpalpal Lovelace\""));
        assertTrue(shown, shown.contains("mutualText AppCompatTextView \"Followed by tabpal Lovelace\""));

        shown = phone.drive("tap followText", "wait 1000", "screen"); // the only list with rows is the suggested one
        assertTrue(shown, shown.contains("friendsText AppCompatTextView \"Following\""));

        io.socket.client.Socket palsPhone = Accounts.online(pal); // the friend comes online, then goes
        shown = Screens.untilShows(phone, "nameText AppCompatTextView \"tabpal Lovelace\"", "tap \"Active\"", "wait 1000");
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"tabpal Lovelace\""));
        palsPhone.close();
        // After the socket closes, the test waits for "No friends online", and pal's row must be
        // gone.
        shown = Screens.untilShows(phone, "No friends online", "wait 1000");
        assertFalse(shown, shown.contains("nameText AppCompatTextView \"tabpal Lovelace\""));
        // A "start" step opens ContactActivity with palpal's id as USERID without navigating
        // there. The Following button confirms the follow made from the Suggested row.
        shown = Screens.until(phone, "ContactActivity", "start .screens.activities.ContactActivity USERID="
                + palpal.getJSONObject("user").getString("_id"), "wait 1000");
        assertTrue(shown, shown.contains("followingButton AppCompatButton \"Following\""));
    }
}
