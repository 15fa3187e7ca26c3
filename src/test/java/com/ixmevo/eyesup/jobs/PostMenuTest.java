/*
 * Checks the post menu in two tests. On one's own post the menu offers edit, copy and delete, and
 * a confirmed delete removes the post from the Board. On a friend's post, menu entry 1 copies the
 * text, with a toast, and entry 2 opens ForwardActivity listing another friend, where sending
 * marks the row as sent. The entries are chosen by index, so the order of the menu matters.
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
public class PostMenuTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** The menu of one's own post offers edit and delete; delete, once confirmed, takes the post off the Board. */
    @Test
    public void deletesOwnPostFromItsMenu() throws Exception {
        JSONObject owner = Accounts.signUp("menuowner", "+15550121201", "secret21");
        Accounts.post(owner, "Soon gone", false);
        DeviceStandIn phone = Screens.logIn("menuowner", "secret21");
        Screens.untilShows(phone, "\"Soon gone\"");
        // The menu button of row 0 opens the list, and the wait lasts until "Delete post" is
        // visible.
        String menu = Screens.untilShows(phone, "\"Delete post\"", "item eyesUpRecycler 0 menuButton");
        assertTrue(menu, menu.contains("\"Edit post\"") && menu.contains("\"Copy text\""));
        // Entry 4 of the menu is the delete action; the wait lasts until its confirmation button
        // appears.
        Screens.untilShows(phone, "positiveButton", "item menuListRecycler 4");
        String board = phone.drive("tap positiveButton", "wait 1500", "screen");
        // Only the last screen section is checked, so the post text in earlier dumps cannot cause
        // a false failure.
        assertFalse(board, board.substring(board.lastIndexOf("activity: ")).contains("\"Soon gone\""));
    }

    /** A friend's post is copied from its menu, and forwarded to another friend's chat. */
    @Test
    public void copiesAndForwardsAFriendsPost() throws Exception {
        JSONObject me = Accounts.signUp("menucopier", "+15550121202", "secret21");
        JSONObject friend = Accounts.signUp("menuposter", "+15550121203", "secret21");
        JSONObject other = Accounts.signUp("menureader", "+15550121204", "secret21");
        Accounts.befriend(me, friend);
        // Two friends are needed: one posts, and the other is the forward target.
        Accounts.befriend(me, other);
        Accounts.post(friend, "Pass it on", false);
        DeviceStandIn phone = Screens.logIn("menucopier", "secret21");
        Screens.untilShows(phone, "\"Pass it on\"");
        Screens.untilShows(phone, "\"Forward to chat\"", "item eyesUpRecycler 0 menuButton");
        // Entry 1 copies the post, which must raise the "Post copied" toast.
        String copied = phone.drive("item menuListRecycler 1", "wait 500", "screen");
        assertTrue(copied, copied.contains("toast: Post copied"));
        // The menu is reopened because choosing an entry closes it.
        Screens.untilShows(phone, "\"Forward to chat\"", "item eyesUpRecycler 0 menuButton");
        String forward = Screens.untilShows(phone, "nameText AppCompatTextView \"menureader Lovelace\"", "item menuListRecycler 2");
        assertTrue(forward, forward.contains("ForwardActivity"));
        // sendText on row 1 of the forward list is tapped, and the wait lasts until that row reads
        // "Sent".
        String sent = Screens.untilShows(phone, "sentText AppCompatTextView \"Sent\"", "item eyesUpRecycler 1 sendText");
        assertTrue(sent, sent.contains("sentText AppCompatTextView \"Sent\""));
    }
}
