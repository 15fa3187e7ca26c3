/*
 * Two Robolectric tests of forwarding. The first seeds a photo message from one friend, opens the
 * chat and forwards the photo through ForwardActivity. It checks the friend list and the search
 * with and without a match, and that the third account's latest conversation carries the same
 * attachment URL. The second opens a friend's profile by user id and forwards that friend's card
 * to the other friend. It then checks through the API that the sender's latest message holds a
 * contact with the card owner's username.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertEquals;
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
public class ForwardTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aPhotoFromOneChatIsForwardedToAnotherFriend() throws Exception {
        JSONObject me = Accounts.signUp("fwdann", "+15550130201", "secret12"), bea = Accounts.signUp("fwdbea", "+15550130202", "secret12");
        JSONObject cid = Accounts.signUp("fwdcid", "+15550130203", "secret12");
        Accounts.befriend(me, bea);
        Accounts.befriend(me, cid);
        // The attachment URL is built from ServerStandIn.url(), and the same string is compared
        // exactly at the end.
        Accounts.message(bea, me, null, ServerStandIn.url() + "files/photo.png");
        DeviceStandIn phone = Screens.logIn("fwdann", "secret12");
        Screens.tab(phone, "navChats");
        Screens.until(phone, "ChatActivity", "wait 1500", "tap container", "wait 3000");

        String shown = Screens.until(phone, "ForwardActivity", "tap messageForward", "wait 1500");
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"fwdcid Lovelace\""));
        // A search with no match shows the "no results" state alone; one that matches leaves the friend's row, and Send sends there.
        shown = Screens.untilShows(phone, "No results found", "type searchView zzqx", "wait 1500");
        assertTrue(shown, !shown.contains("No friends yet") && !shown.contains("sendText"));
        // "fwdc" matches fwdcid only, and items=1 is the count of list rows.
        shown = Screens.untilShows(phone, "items=1", "type searchView fwdc", "wait 1500");
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"fwdcid Lovelace\"") && !shown.contains("fwdbea"));
        // Send on row 0 of the filtered list goes to fwdcid.
        shown = phone.drive("item eyesUpRecycler 0 sendText", "wait 1500", "screen");
        assertTrue(shown, shown.contains("sentText AppCompatTextView \"Sent\""));
        // Index 0 is cid's only conversation, the one the forward started.
        JSONObject forwarded = new JSONObject(Accounts.get(cid, "api/v1/me/conversations")).getJSONArray("data").getJSONObject(0).getJSONObject("lastMessage");
        assertEquals(ServerStandIn.url() + "files/photo.png", forwarded.getString("attachmentUrl"));
    }

    @Test
    public void aFriendsCardIsForwardedFromTheirProfile() throws Exception {
        JSONObject me = Accounts.signUp("cardfann", "+15550130211", "secret12"), bea = Accounts.signUp("cardfbea", "+15550130212", "secret12");
        JSONObject cid = Accounts.signUp("cardfcid", "+15550130213", "secret12");
        Accounts.befriend(me, bea);
        Accounts.befriend(me, cid);
        DeviceStandIn phone = Screens.logIn("cardfann", "secret12");
        // "start" opens bea's profile directly, with her id as USERID.
        Screens.until(phone, "ContactActivity", "start .screens.activities.ContactActivity USERID=" + bea.getJSONObject("user").getString("_id"), "wait 1500");
        // Item 0 of the profile's toolbar menu opens the forward list, whose other friend's name
        // the test waits for.
        Screens.untilShows(phone, "cardfcid Lovelace", "tap toolbarRightButton", "wait 500", "item menuListRecycler 0", "wait 1500");
        String shown = Screens.untilShows(phone, "Sent", "item eyesUpRecycler 0 sendText", "wait 1500");
        assertTrue(shown, shown.contains("sentText AppCompatTextView \"Sent\""));
        // The newest conversation of the sender must end in a message whose contact is bea's card.
        assertTrue(new org.json.JSONObject(Accounts.get(me, "api/v1/me/conversations")).getJSONArray("data").getJSONObject(0).getJSONObject("lastMessage").getJSONObject("contact").getString("username").equals("cardfbea"));
    }
}
