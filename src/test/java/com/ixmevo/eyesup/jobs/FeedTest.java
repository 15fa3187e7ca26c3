/*
 * Three Robolectric tests of reading posts, seeded through Accounts and driven through Screens and
 * DeviceStandIn. The first checks the Board against a text post and a photo post, then the
 * Discover grid with its Newest sort and country filter. It then opens a shared photo that turns
 * unavailable once the original is deleted. The second plays a two-second MP4 uploaded with
 * Accounts.video and checks the player's length and that its position moves. The third opens the
 * author's profile and the reader's own profile from a post that tags the reader.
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
public class FeedTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** A friend's posts show on the Board; Discover shows the public photo posts in its grid, also sorted newest first; a shared photo opens as the shared post, which its owner's deletion takes away. */
    @Test
    public void readsTheBoardAndTheDiscoverGrid() throws Exception {
        JSONObject reader = Accounts.signUp("feedreader", "+15550121101", "secret21");
        JSONObject friend = Accounts.signUp("feedfriend", "+15550121102", "secret21");
        Accounts.befriend(reader, friend);
        // The boolean is false for this text post and true for the photo post below, and only the
        // photo post is expected in Discover's image grid.
        Accounts.post(friend, "Morning from the lake", false);
        String photoPost = Accounts.post(friend, "Lake photo", true).getString("_id");
        DeviceStandIn phone = Screens.logIn("feedreader", "secret21");
        String board = Screens.untilShows(phone, "\"Morning from the lake\"");
        // The test waits for the first post, then requires the second post on the same board
        // screen.
        assertTrue(board, board.contains("\"Morning from the lake\"") && board.contains("\"Lake photo\""));
        String discover = Screens.untilShows(phone, "firstPostImage", "tap \"Discover\"");
        assertTrue(discover, discover.contains("firstPostImage"));
        // Menu item 1 of the sort menu selects Newest, which the label then shows.
        String newest = Screens.untilShows(phone, "sortingLbl AppCompatTextView \"Newest\"", "tap sortingLbl", "item menuListRecycler 1");
        assertTrue(newest, newest.contains("firstPostImage"));
        // Tapping the country filter opens a list that includes Global.
        String countries = Screens.untilShows(phone, "itemText AppCompatTextView \"Global\"", "tap filterCountryLbl");
        assertTrue(countries, countries.contains("itemText AppCompatTextView \"Global\""));
        // The reader shares the photo post through the API with its own text, and the board must
        // then show that text.
        Accounts.api(reader, "api/v1/posts", new JSONObject().put("sharedPostId", photoPost).put("text", "Shared lake"));
        Screens.untilShows(phone, "\"Shared lake\"", "back", "tap \"Board\"");
        // Tapping the shared post's image opens PhotoActivity on it.
        Screens.until(phone, "PhotoActivity", "tap imageView", "wait 1000");
        // The original is deleted while PhotoActivity is still open, and the open screen must then
        // report the photo as unavailable.
        Accounts.api(friend, "api/v1/posts/" + photoPost + "/delete", new JSONObject());
        String gone = Screens.untilShows(phone, "\"This photo is no longer available.\"", "wait 1000");
        assertTrue(gone, gone.contains("\"This photo is no longer available.\""));
    }

    /** A friend's post video (a small real MP4) opens full screen and plays: the player shows its length and its position moves. */
    @Test
    public void playsAFriendsPostVideo() throws Exception {
        JSONObject reader = Accounts.signUp("videoreader", "+15550121105", "secret21");
        JSONObject friend = Accounts.signUp("videofriend", "+15550121106", "secret21");
        Accounts.befriend(reader, friend);
        Accounts.video(friend, "Lake video", "src/test/resources/clip.mp4");
        DeviceStandIn phone = Screens.logIn("videoreader", "secret21");
        Screens.untilShows(phone, "playImage");
        // Tapping the row's playImage opens ExoPlayerActivity. "00:02" is the clip's length as the
        // player shows it, and exo_pause means playback has started.
        String playing = Screens.untilShows(phone, "exo_duration AppCompatTextView \"00:02\"", "item eyesUpRecycler 0 playImage");
        assertTrue(playing, playing.contains("ExoPlayerActivity") && playing.contains("exo_pause"));
        String later = phone.drive("wait 1500", "screen");
        // After 1.5 s more, the position must no longer read 00:00.
        assertTrue(later, later.contains("exo_position") && !later.contains("exo_position AppCompatTextView \"00:00\""));
    }

    /** A user's profile shows their posts, and one's own profile the posts one is tagged in. */
    @Test
    public void readsAUsersPostsAndTaggedPostsOnTheProfile() throws Exception {
        JSONObject reader = Accounts.signUp("profreader", "+15550121103", "secret21");
        JSONObject friend = Accounts.signUp("proffriend", "+15550121104", "secret21");
        Accounts.befriend(reader, friend);
        // The trailing reader argument tags the reader in the post, which the Tagged check relies
        // on.
        Accounts.post(friend, "Dock photo", true, reader);
        DeviceStandIn phone = Screens.logIn("profreader", "secret21");
        Screens.untilShows(phone, "\"Dock photo\"");
        // postNameText on the row opens the author's profile, and postTaggedText below opens the
        // tagged user's profile.
        Screens.until(phone, "ContactActivity", "item eyesUpRecycler 0 postNameText");
        String posts = Screens.untilShows(phone, "captionText EyesUpSocialTextView \"Dock photo\"", "tap \"Posts\"");
        assertTrue(posts, posts.contains("profileNameText AppCompatTextView \"proffriend Lovelace\""));
        Screens.until(phone, "MainActivity", "back");
        Screens.until(phone, "ContactActivity", "item eyesUpRecycler 0 postTaggedText");
        String tagged = Screens.untilShows(phone, "captionText EyesUpSocialTextView \"Dock photo\"", "tap \"Tagged\"");
        // The Tagged tab on the reader's own profile must show the friend's post.
        assertTrue(tagged, tagged.contains("profileNameText AppCompatTextView \"profreader Lovelace\""));
    }
}
