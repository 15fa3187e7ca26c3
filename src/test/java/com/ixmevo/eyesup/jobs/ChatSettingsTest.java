/*
 * Robolectric UI test that seeds two befriended accounts and a photo message through Accounts,
 * logs one of them in on a DeviceStandIn, and opens the chat's settings screen. It checks the
 * member name, the shared-photo list, the notification switch, unfollow and follow back, and
 * blocking. Each phone step builds on the screen the one before left, and every check searches the
 * text that drive or Screens returns.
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
public class ChatSettingsTest {
    @BeforeClass
    public static void server() {
        // Called once before the test runs; the returned value is discarded.
        ServerStandIn.url();
    }

    @Test
    public void chatSettingsShowSharedPhotosAndMuteUnfollowAndBlock() throws Exception {
        JSONObject me = Accounts.signUp("setann", "+15550130301", "secret12"), friend = Accounts.signUp("setbea", "+15550130302", "secret12");
        Accounts.befriend(me, friend);
        Accounts.message(friend, me, null, ServerStandIn.url() + "files/photo.png");
        DeviceStandIn phone = Screens.logIn("setann", "secret12");
        Screens.tab(phone, "navChats");
        // The chat list holds only this one chat, so tapping container opens it.
        Screens.until(phone, "ChatActivity", "wait 1500", "tap container", "wait 3000");
        String shown = Screens.until(phone, "ChatSettingActivity", "tap titleText", "wait 1500");
        assertTrue(shown, shown.contains("chatMemberName AppCompatTextView \"setbea Lovelace\""));
        assertTrue(shown, shown.contains("eyesUpRecycler RecyclerView items=1")); // the shared photo

        // The notification switch is expected to read as checked once it has been tapped.
        shown = phone.drive("tap notificationSwitch", "wait 1000", "screen");
        assertTrue(shown, shown.contains("notificationSwitch SwitchCompat checked"));
        // Unfollow needs confirming, so positiveButton closes the dialog, and the label then
        // offers FOLLOW.
        shown = phone.drive("tap unfollowUserText", "wait 500", "tap positiveButton", "wait 1000", "screen");
        assertTrue(shown, shown.contains("unfollowUserText AppCompatTextView \"FOLLOW\""));
        // The same text is tapped again with no dialog to confirm, which follows back and restores
        // the Unfollow label.
        shown = phone.drive("wait 1000", "tap unfollowUserText", "wait 1500", "screen");
        assertTrue(shown, shown.contains("unfollowUserText AppCompatTextView \"Unfollow\""));
        // blocking ends the friendship: the chat then offers to follow
        shown = Screens.until(phone, "ChatActivity", "tap blockSwitch", "wait 500", "tap positiveButton", "wait 1500");
        assertTrue(shown, shown.contains("toolbarFollowBtn AppCompatButton \"FOLLOW\""));
    }
}
