/*
 * Checks the chats tab. A friend's chat shows its last message and can be muted and deleted from
 * the long-tap menu, while a stranger's first message sits under Greetings until it is accepted.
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
public class ChatListTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void theFriendsListShowsAChatThatCanBeMutedAndDeleted() throws Exception {
        JSONObject me = Accounts.signUp("listann", "+15550130101", "secret12"), friend = Accounts.signUp("listbea", "+15550130102", "secret12");
        Accounts.befriend(me, friend);
        // Sent before the phone logs in, so the chat is already on the server when the list loads.
        Accounts.message(friend, me, "Hi Ann", null);
        DeviceStandIn phone = Screens.logIn("listann", "secret12");
        Screens.tab(phone, "navChats");
        String shown = phone.drive("wait 1500", "screen");
        assertTrue(shown, shown.contains("previewText EmojiAppCompatTextView \"Hi Ann\""));

        // Menu item 0 mutes the chat, which adds the muted icon to its row.
        shown = phone.drive("longtap container", "wait 500", "item menuListRecycler 0", "wait 1000", "screen");
        assertTrue(shown, shown.contains("mutedVolumeImage"));
        // Menu item 1 deletes the chat once the dialog is confirmed, after which the preview text
        // is gone.
        shown = phone.drive("longtap container", "wait 500", "item menuListRecycler 1", "wait 500", "tap positiveButton", "wait 1000", "screen");
        assertTrue(shown, !shown.contains("Hi Ann"));
    }

    @Test
    public void anAcceptedGreetingMovesFromGreetingsToFriends() throws Exception {
        // There is no befriend here, so the message comes from a stranger.
        JSONObject me = Accounts.signUp("greetann", "+15550130111", "secret12"), stranger = Accounts.signUp("greetcid", "+15550130112", "secret12");
        Accounts.message(stranger, me, "Hi from Cid", null);
        DeviceStandIn phone = Screens.logIn("greetann", "secret12");
        Screens.tab(phone, "navChats");
        phone.drive("tap \"Greetings\"", "wait 1500", "longtap \"Hi from Cid\"", "wait 500", "item menuListRecycler 0", "wait 2000");
        String shown = Screens.untilShows(phone, "Hi from Cid");
        // The first and last index of the quoted text match, so the message shows exactly once on
        // screen.
        assertTrue(shown, shown.contains("\"Hi from Cid\"") && shown.indexOf("\"Hi from Cid\"") == shown.lastIndexOf("\"Hi from Cid\""));
    }
}
