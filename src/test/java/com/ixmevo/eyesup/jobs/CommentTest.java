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
public class CommentTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** A comment on a friend's post shows under it once sent; its menu offers edit and delete, and the edit shows. */
    @Test
    public void commentsOnAFriendsPostAndEditsTheComment() throws Exception {
        JSONObject writer = Accounts.signUp("commenter", "+15550121401", "secret21");
        JSONObject friend = Accounts.signUp("commented", "+15550121402", "secret21");
        Accounts.befriend(writer, friend);
        Accounts.post(friend, "Talk to me", false);
        DeviceStandIn phone = Screens.logIn("commenter", "secret21");
        Screens.untilShows(phone, "\"Talk to me\"");
        Screens.until(phone, "CommentActivity", "item eyesUpRecycler 0 comment");
        String shown = Screens.untilShows(phone, "commentMessage", "type captionEditText Hello there", "tap sendButton");
        assertTrue(shown, shown.contains("\"Hello there\""));
        String menu = Screens.untilShows(phone, "\"Delete\"", "longtap \"Hello there\"");
        assertTrue(menu, menu.contains("\"Edit\""));
        Screens.untilShows(phone, "captionEditText MentionsEditText \"Hello there\"", "item menuListRecycler 1");
        String edited = Screens.untilShows(phone, "commentMessage EyesUpSocialTextView \"Hello again\"",
                "type captionEditText Hello again", "tap toolbarRightTextButton");
        assertTrue(edited, edited.contains("CommentActivity") && edited.contains("\"Hello again\""));
    }
}
