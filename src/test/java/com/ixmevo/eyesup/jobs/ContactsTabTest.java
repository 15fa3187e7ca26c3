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
        Accounts.befriend(pal, palpal);
        DeviceStandIn phone = Screens.logIn("tabme", "secret12");

        String shown = Screens.tab(phone, "navContacts");
        if (shown.contains("system: ")) phone.drive("back"); // the contacts tab asks for location
        shown = phone.drive("tap \"Suggested\"", "wait 2000", "screen");
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"tabpalpal Lovelace\""));
        assertTrue(shown, shown.contains("mutualText AppCompatTextView \"Followed by tabpal Lovelace\""));

        phone.drive("tap followText", "wait 1000"); // the only list with rows is the suggested one
        shown = Screens.until(phone, "ContactActivity", "start .screens.activities.ContactActivity USERID="
                + palpal.getJSONObject("user").getString("_id"), "wait 1000");
        assertTrue(shown, shown.contains("followingButton AppCompatButton \"Following\""));
    }
}
