/*
 * Two Robolectric tests of group chats. The first builds a group from the new-message menu by
 * picking two friends and naming the group. It sends a message and checks that the group settings
 * count three members. The second has a friend create a group through Accounts.group and opens it
 * from the Groups page. It renames the group in its settings, then leaves it and expects neither
 * name on the main screen.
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
public class GroupChatTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void createsAGroupWithTwoFriendsFromNewMessageAndSendsAMessage() throws Exception {
        JSONObject me = Accounts.signUp("gcann", "+15550140101", "secret12");
        Accounts.befriend(me, Accounts.signUp("gcbea", "+15550140102", "secret12"));
        Accounts.befriend(me, Accounts.signUp("gccal", "+15550140103", "secret12"));
        DeviceStandIn phone = Screens.logIn("gcann", "secret12");
        Screens.tab(phone, "navChats");
        // Item 1 of the fab menu opens GroupChatActivity.
        Screens.until(phone, "GroupChatActivity", "tap fab", "item menuListRecycler 1");
        // Rows 0 and 1 are the two friends, and the typed text becomes the group name.
        phone.drive("wait 1000", "item eyesUpRecycler 0", "wait 1100", "item eyesUpRecycler 1", "type textEditText Hikers");
        Screens.until(phone, "ChatActivity", "tap toolbarRightTextButton");
        String shown = phone.drive("wait 2500", "type captionEditText Hello hikers", "tap sendButton", "wait 1500", "screen");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"Hikers\"")
                && shown.contains("msgContentText EyesUpSocialTextView \"Hello hikers\""));
        shown = Screens.until(phone, "GroupChatSettingActivity", "tap toolbarMoreBtn");
        // The three members are the creator and the two friends picked.
        assertTrue(shown, shown.contains("totalMembersText AppCompatTextView \"3\""));
    }

    @Test
    public void renamesTheGroupInItsSettingsAndLeavesIt() throws Exception {
        JSONObject me = Accounts.signUp("gsann", "+15550140111", "secret12"), friend = Accounts.signUp("gsbea", "+15550140112", "secret12");
        Accounts.befriend(me, friend);
        Accounts.group(friend, "Readers", me);
        DeviceStandIn phone = Screens.logIn("gsann", "secret12");
        Screens.tab(phone, "navChats");
        phone.drive("tap \"Groups\"", "wait 1500");
        Screens.until(phone, "ChatActivity", "tap container");
        // The loop starts with an empty string, so its first contains check has text to test.
        String shown = "";
        // The loop polls up to 20 times, half a second apart, tapping toolbarMoreBtn whenever it
        // is on screen. After 20 tries it ends anyway, and the asserts below decide.
        for (int i = 0; i < 20 && !shown.contains("activity: com.ixmevo.eyesup.screens.activities.messages.GroupChatSettingActivity"); i++) {
            shown = phone.drive("wait 500", "screen");
            if (shown.contains("toolbarMoreBtn AppCompatImageButton")) shown = phone.drive("tap toolbarMoreBtn", "wait 500", "screen");
        }
        // The toolbar text button, then menu item 0, opens a dialog that takes the new name.
        shown = phone.drive("wait 2500", "tap toolbarRightTextButton", "item menuListRecycler 0",
                "type dialogMessageEditText Book club", "tap positiveButton", "wait 1000", "screen");
        assertTrue(shown, shown.contains("groupChatName AppCompatTextView \"Book club\""));
        // Leaving from settings must land on MainActivity with neither the new name nor the old
        // one listed.
        shown = Screens.until(phone, "MainActivity", "tap leaveGroupText", "tap positiveButton");
        assertTrue(shown, !shown.contains("\"Book club\"") && !shown.contains("\"Readers\""));
    }
}
