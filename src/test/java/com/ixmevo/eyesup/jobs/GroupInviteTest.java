/*
 * Robolectric test of group invitations. A group made through Accounts.group by an account that is
 * not a friend shows on the Groups page as an invite. Accepting it opens the group, where its
 * "Hello" message must appear. A second group, made straight through the conversations API, must
 * show its invite both live and when opened from a push.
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
public class GroupInviteTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void acceptsAGroupInvitationFromTheGroupsTabAndOpensTheGroup() throws Exception {
        JSONObject me = Accounts.signUp("giann", "+15550140121", "secret12");
        JSONObject ed = Accounts.signUp("gized", "+15550140122", "secret12");
        // ed and me are never befriended, so the invite is their only link.
        Accounts.group(ed, "Climbers", me);
        DeviceStandIn phone = Screens.logIn("giann", "secret12");
        Screens.tab(phone, "navChats");
        String shown = phone.drive("tap \"Groups\"", "wait 2000", "screen");
        assertTrue(shown, shown.contains("previewText EmojiAppCompatTextView \"gized invited you to join this group\""));
        shown = phone.drive("tap acceptBtn", "wait 1500", "screen");
        // After accepting, the row keeps the group title and loses its accept button.
        assertTrue(shown, shown.contains("titleText EmojiAppCompatTextView \"Climbers\"") && !shown.contains("acceptBtn AppCompatImageButton"));
        shown = Screens.until(phone, "ChatActivity", "tap container");
        // The loop polls up to 20 times, 500 ms apart, for "Hello", and the assertion below fails
        // if it never shows.
        for (int i = 0; i < 20 && !shown.contains("msgContentText EyesUpSocialTextView \"Hello\""); i++) shown = phone.drive("wait 500", "screen");
        assertTrue(shown, shown.contains("msgContentText EyesUpSocialTextView \"Hello\""));

        // A new group with no message yet: its invite shows in Groups at once, and again from its push.
        Screens.until(phone, "MainActivity", "back");
        // A body with type 1, a groupName and a participants array asks for a group conversation,
        // and no message is sent into it.
        Accounts.api(ed, "api/v1/me/conversations", new JSONObject().put("type", 1).put("groupName", "Movers")
                .put("participants", new org.json.JSONArray().put(me.getJSONObject("user").getString("_id"))));
        shown = Screens.untilShows(phone, "\"Movers\"");
        assertTrue(shown, shown.contains("previewText EmojiAppCompatTextView \"gized invited you to join this group\""));
        // The "push" step and then "open 0" must still open the group under its title.
        shown = Screens.untilShows(phone, "\"Movers\"", "push", "open 0", "wait 1000");
        assertTrue(shown, shown.contains("titleText EmojiAppCompatTextView \"Movers\""));
    }
}
