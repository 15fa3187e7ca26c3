/*
 * Checks liking and sharing from the Board. A friend's post is liked, and its likers list,
 * including a search within it, must name the liker. The post is then shared with a caption. Its
 * sharers list must name the sharer, and opening the share must lead to CommentActivity. Each step
 * taps rows by index, so the order of the Board's rows matters.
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
public class LikeTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** Liking a friend's post counts the like and the likes list (searched) names the liker; sharing it lists the sharer, whose share opens. */
    @Test
    public void likesAndSharesAPostAndListsLikersAndSharers() throws Exception {
        JSONObject liker = Accounts.signUp("likerfan", "+15550121301", "secret21");
        JSONObject friend = Accounts.signUp("likedone", "+15550121302", "secret21");
        Accounts.befriend(liker, friend);
        Accounts.post(friend, "Like me", false);
        DeviceStandIn phone = Screens.logIn("likerfan", "secret21");
        // Waits for the post to appear before any row is tapped, since row 0 must be that post.
        Screens.untilShows(phone, "\"Like me\"");
        // The like control in row 0 must bring "1 like" and leave likeCB checked.
        String board = Screens.untilShows(phone, "\"1 like\"", "item eyesUpRecycler 0 like");
        assertTrue(board, board.contains("likeCB AppCompatCheckBox \"Likes\" checked"));
        String likers = Screens.untilShows(phone, "likerfan Lovelace", "item eyesUpRecycler 0 likePostText");
        assertTrue(likers, likers.contains("LikesActivity") && likers.contains("likerfan Lovelace"));
        // After typing "liker" the test waits six seconds; the liker must still be listed, with no
        // connection error shown.
        String searched = Screens.untilShows(phone, "searchView AppCompatAutoCompleteTextView \"liker\"", "type searchView liker", "wait 6000");
        assertTrue(searched, searched.contains("likerfan Lovelace") && !searched.contains("Can't connect right now"));
        // Sharing it puts the share on top of the Board, and the post's sharers list names the sharer.
        Screens.until(phone, "MainActivity", "tap toolbarLeftButton");
        // The share control on row 0 opens PostActivity, where the caption is typed and the share
        // confirmed.
        Screens.until(phone, "PostActivity", "item eyesUpRecycler 0 share");
        Screens.until(phone, "MainActivity", "type captionEditText Shared it", "tap toolbarRightTextButton", "tap positiveButton");
        Screens.untilShows(phone, "\"1 share\"");
        // The new share now sits at row 0, so the original post has moved to row 1, and its
        // sharePostText is tapped there.
        String sharers = Screens.untilShows(phone, "nameText", "item eyesUpRecycler 1 sharePostText");
        assertTrue(sharers, sharers.contains("SharerActivity") && sharers.contains("likerfan Lovelace"));
        // viewPostText on the share at row 0 must open CommentActivity.
        String share = Screens.untilShows(phone, "\"Shared it\"", "item eyesUpRecycler 0 viewPostText");
        assertTrue(share, share.contains("CommentActivity"));
    }
}
