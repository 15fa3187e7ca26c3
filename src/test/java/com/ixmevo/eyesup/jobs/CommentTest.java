/*
 * Two Robolectric tests of comments on a friend's post, with accounts and posts seeded through
 * Accounts. The first writes a comment on the comment screen and edits it through its long-press
 * menu. It then writes a mention picked from the popup and reads the post's comments back from the
 * API to check the friend's id was sent. The second keeps the comment and reply screens open while
 * the friend posts two comments and a reply through Accounts.api, and waits for each to appear
 * with no step taken on the phone. Screens.untilShows takes the expected text first and the phone
 * steps after it.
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
public class CommentTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** A comment on a friend's post shows under it once sent; its menu offers edit and delete, and the edit replaces it; a comment mentioning the friend sends their id. */
    @Test
    public void commentsOnAFriendsPostAndEditsTheComment() throws Exception {
        JSONObject writer = Accounts.signUp("commenter", "+15550121401", "secret21");
        JSONObject friend = Accounts.signUp("commented", "+15550121402", "secret21");
        Accounts.befriend(writer, friend);
        // The post's _id is kept so its comments can be read back at the end.
        String post = Accounts.post(friend, "Talk to me", false).getString("_id");
        DeviceStandIn phone = Screens.logIn("commenter", "secret21");
        Screens.untilShows(phone, "\"Talk to me\"");
        // Row 0 of the board is the friend's post, and its comment control leads to
        // CommentActivity.
        Screens.until(phone, "CommentActivity", "item eyesUpRecycler 0 comment");
        String shown = Screens.untilShows(phone, "commentMessage", "type captionEditText Hello there", "tap sendButton");
        assertTrue(shown, shown.contains("\"Hello there\""));
        // Waiting for Delete and then checking for Edit shows that the menu offers both.
        String menu = Screens.untilShows(phone, "\"Delete\"", "longtap \"Hello there\"");
        assertTrue(menu, menu.contains("\"Edit\""));
        // Menu item 1 starts the edit, confirmed by the edit box holding the old text.
        Screens.untilShows(phone, "captionEditText MentionsEditText \"Hello there\"", "item menuListRecycler 1");
        // Saving with toolbarRightTextButton must replace the comment in place: the check below
        // needs the new text and no trace of the old one.
        String edited = Screens.untilShows(phone, "commentMessage EyesUpSocialTextView \"Hello again\"",
                "type captionEditText Hello again", "tap toolbarRightTextButton");
        assertTrue(edited, edited.contains("CommentActivity") && edited.contains("\"Hello again\"") && !edited.contains("\"Hello there\""));
        Screens.untilShows(phone, "idText AppCompatTextView \"@commented\"", "type captionEditText Hi @commented");
        // Picking popup item 0 turns "@commented" into the friend's display name in the box before
        // the comment is sent.
        Screens.untilShows(phone, "\"Hi commented Lovelace", "item popup 0", "tap sendButton");
        String sent = Accounts.get(writer, "api/v1/posts/" + post + "/comments");
        // The stored comment must list the friend's user _id first in mentionUserIds. The prefix
        // match leaves later ids and the closing bracket unchecked.
        assertTrue(sent, sent.contains("\"mentionUserIds\":[\"" + friend.getJSONObject("user").getString("_id")));
    }

    /** Another user's two comments, sent at once, arrive live under the post, and their reply to it arrives live on the replies screen. */
    @Test
    public void aCommentAndAReplyArriveLive() throws Exception {
        JSONObject reader = Accounts.signUp("livereader", "+15550121403", "secret21");
        JSONObject friend = Accounts.signUp("livewriter", "+15550121404", "secret21");
        Accounts.befriend(reader, friend);
        String post = Accounts.post(friend, "Say something", false).getString("_id");
        DeviceStandIn phone = Screens.logIn("livereader", "secret21");
        Screens.untilShows(phone, "\"Say something\"");
        // The comment screen is open before the friend posts, so both comments have to arrive
        // live.
        Screens.until(phone, "CommentActivity", "item eyesUpRecycler 0 comment", "wait 1500");
        // The cast assumes Accounts.api returns a JSONObject for this call. Its _id is the comment
        // that the reply below targets.
        String comment = ((JSONObject) Accounts.api(friend, "api/v1/posts/comments", new JSONObject().put("postId", post).put("message", "First!"))).getString("_id");
        Accounts.api(friend, "api/v1/posts/comments", new JSONObject().put("postId", post).put("message", "Second!"));
        // The test waits for the second comment, then checks for the first, so both must be on the
        // same screen.
        String both = Screens.untilShows(phone, "commentMessage EyesUpSocialTextView \"Second!\"");
        assertTrue(both, both.contains("commentMessage EyesUpSocialTextView \"First!\""));
        Screens.until(phone, "CommentReplyActivity", "tap replyText", "wait 1500");
        // The reply is sent while CommentReplyActivity is open, and nothing is tapped before it
        // shows.
        Accounts.api(friend, "api/v1/comments/" + comment + "/reply", new JSONObject().put("message", "Live reply"));
        String replies = Screens.untilShows(phone, "replyMessage EyesUpSocialTextView \"Live reply\"");
        assertTrue(replies, replies.contains("replyMessage EyesUpSocialTextView \"Live reply\""));
    }
}
