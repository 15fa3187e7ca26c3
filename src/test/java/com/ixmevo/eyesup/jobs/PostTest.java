/*
 * Drives the app on a simulated phone through four posting flows: a text post with a mention, a
 * post with photos, tags and a place that is later edited, an album video, and an upload that
 * fails. Each test first sets up its accounts and friendships through Accounts, then logs in and
 * sends text commands to the phone. The Screens helpers poll the phone's screen dump until a named
 * activity is on top or a given text appears. Assertions check the dump strings and, where the
 * screen cannot show the result, the server's JSON replies. Every test uses its own usernames, so
 * the tests' accounts never overlap.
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

/**
 * The qualifiers fix a 360x640 dp xhdpi screen, so the layouts and screen dumps are the same in
 * every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PostTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** A text post mentioning a friend goes up over mobile data once allowed, and the Board shows it; the friend hears of the mention. */
    @Test
    public void writesATextPostFromTheDashboardButton() throws Exception {
        JSONObject friend = Accounts.signUp("postmentioned", "+15550113007", "secret13");
        Accounts.befriend(Accounts.signUp("poster", "+15550113001", "secret13"), friend);
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        // This logs in by hand rather than through Screens.logIn, so nothing sends back if a
        // system request is showing when the main screen opens.
        Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText poster", "type passwordEditText secret13", "tap loginButton");
        Screens.until(phone, "PostActivity", "tap fab");
        Screens.until(phone, "MentionActivity", "type captionEditText Hello board @postm");
        Screens.untilShows(phone, "idText AppCompatTextView \"@postmentioned\"");
        // Item 0 picks the suggested mention, the right toolbar button posts, and the positive
        // button answers the dialog that posting raises.
        Screens.until(phone, "MainActivity", "item eyesUpRecycler 0", "tap toolbarRightTextButton", "tap positiveButton");
        // untilShows looks only at the dump after the last "activity: ", so the caption has to
        // appear on the current top screen, not on an earlier one.
        String shown = Screens.untilShows(phone, "captionText EyesUpSocialTextView \"Hello board @postmentioned\"", "wait 1000");
        // untilShows returns without failing after 30 polls, so this assertion is what fails the
        // test if the caption never shows.
        assertTrue(shown, shown.contains("captionText EyesUpSocialTextView \"Hello board @postmentioned\""));
        assertTrue(Accounts.get(friend, "api/v1/me/notifications").contains("mentioned you in a post"));
    }

    /** A post with an album photo, a camera photo (cropped), a hashtag, two tagged friends (one found by search) and a place; its edit adds a hashtag that search finds. */
    @Test
    public void writesAPostWithPhotosTagsAndAPlaceAndEditsItsHashtags() throws Exception {
        JSONObject me = Accounts.signUp("postwriter", "+15550113004", "secret13");
        Accounts.befriend(me, Accounts.signUp("posttagone", "+15550113005", "secret13"));
        Accounts.befriend(me, Accounts.signUp("posttagtwo", "+15550113006", "secret13"));
        DeviceStandIn phone = Screens.logIn("postwriter", "secret13");
        phone.drive("media src/main/res/drawable/prompt.png", "location 40.7128 -74.0060");
        Screens.until(phone, "PostActivity", "tap fab");
        // Menu item 0 picks the album, and "allow" grants the permission request that follows.
        Screens.until(phone, "MediaGalleryActivity", "type captionEditText Beach day #sand", "tap photoOptionContainer", "item menuListRecycler 0", "allow");
        Screens.untilShows(phone, "selectorImage");
        Screens.until(phone, "PostActivity", "item eyesUpRecycler 0", "tap toolbarRightTextButton");
        // Menu item 1 is the camera. "pick" supplies the file as the capture, which leads to the
        // crop screen.
        Screens.until(phone, "CropImageActivity", "tap addPhotoContainer", "item menuListRecycler 1", "pick src/main/res/drawable/prompt.png");
        // The post screen shows the page indicator once its photos are in, after the crop is
        // saved.
        String photos = Screens.untilShows(phone, "pageIndicatorView", "wait 1500", "menu action_crop_save");
        assertTrue(photos, photos.contains("PostActivity"));
        // Tapping the tagged preview opens the friends list. The test waits until the list
        // includes the second friend.
        Screens.untilShows(phone, "idText AppCompatTextView \"@posttagtwo\"", "tap taggedPreviewText"); // the friends list is in
        // The search "tagtw" must narrow the list to a single item before its contents are
        // checked.
        String tagged = Screens.untilShows(phone, "eyesUpRecycler RecyclerView items=1", "type searchContact tagtw");
        assertTrue(tagged, tagged.contains("\"@posttagtwo\"") && !tagged.contains("\"@posttagone\"")); // the search shows the match alone, once
        // Item 0 tags the search match. Clearing the search must bring back both friends.
        Screens.untilShows(phone, "eyesUpRecycler RecyclerView items=2", "item eyesUpRecycler 0", "tap clearSearchContact");
        // Tagging one more friend gives two tagged friends, which the preview shows as one name
        // plus "1 other".
        Screens.untilShows(phone, "postOthersText AppCompatTextView \"1 other\"", "wait 1100", "item eyesUpRecycler 0", "tap toolbarRightTextButton");
        phone.drive("tap locationContainer", "allow");
        Screens.until(phone, "NearbyPlacesActivity", "tap locationContainer");
        // The location 40.7128, -74.0060 is shown as "40.713, -74.006", rounded to three places.
        Screens.untilShows(phone, "locationText AppCompatTextView \"40.713, -74.006\"", "wait 1000", "item eyesUpRecycler 0");
        String board = Screens.untilShows(phone, "captionText EyesUpSocialTextView \"Beach day #sand\"", "tap toolbarRightTextButton", "tap positiveButton", "wait 2000");
        assertTrue(board, board.contains("postOthersText AppCompatTextView \"1 other\"") && board.contains("postLocationText AppCompatTextView \"40.713, -74.006\""));
        // The menu button on the first board item opens that post's menu. The fourth entry reopens
        // the post in PostActivity for editing.
        Screens.until(phone, "PostActivity", "item eyesUpRecycler 0 menuButton", "item menuListRecycler 3");
        Screens.until(phone, "MainActivity", "type captionEditText Beach day #sand #tide", "tap toolbarRightTextButton", "tap positiveButton");
        // Searching for the newly added hashtag shows that the edit reached the server's search,
        // not only the local caption.
        Screens.until(phone, "SearchActivity", "wait 1000", "tap searchButton");
        String found = Screens.untilShows(phone, "nameText EmojiAppCompatTextView \"#tide\"", "type searchView #tide");
        assertTrue(found, found.contains("nameText EmojiAppCompatTextView \"#tide\""));
    }

    /** A video from the album goes up with its thumbnail (its frame), not as a photo, and the Board shows it. */
    @Test
    public void postsAnAlbumVideoWithItsThumbnail() throws Exception {
        JSONObject me = Accounts.signUp("videoposter", "+15550113008", "secret13");
        DeviceStandIn phone = Screens.logIn("videoposter", "secret13");
        // A video clip, instead of a picture, is put into the phone's gallery.
        phone.drive("media src/test/resources/clip.mp4");
        Screens.until(phone, "MediaGalleryActivity", "tap fab", "wait 1000", "type captionEditText My clip", "tap videoOptionContainer", "item menuListRecycler 0", "allow");
        Screens.untilShows(phone, "selectorImage");
        // The play icon appears in the preview only once the picked video is in the post.
        Screens.untilShows(phone, "playImage", "item eyesUpRecycler 0", "tap toolbarRightTextButton");
        Screens.untilShows(phone, "captionText EyesUpSocialTextView \"My clip\"", "tap toolbarRightTextButton", "tap positiveButton", "wait 3000");
        // The test takes the first entry of the friends feed to be the video it just posted.
        JSONObject post = new JSONObject(Accounts.get(me, "api/v1/posts/friends")).getJSONArray("data").getJSONObject(0);
        // A .jpg thumbnail together with an empty imageUrls list shows the video went up as a
        // video, not as a photo.
        assertTrue(post.toString(), post.getString("videoThumbnailUrl").endsWith(".jpg") && post.getJSONArray("imageUrls").length() == 0);
    }

    /** A share whose post is deleted meanwhile fails to upload: the Board offers Retry (which fails again) and Cancel, which drops it. */
    @Test
    public void aFailedUploadIsRetriedAndCancelled() throws Exception {
        JSONObject sharer = Accounts.signUp("failsharer", "+15550113002", "secret13");
        JSONObject friend = Accounts.signUp("failposter", "+15550113003", "secret13");
        Accounts.befriend(sharer, friend);
        String post = Accounts.post(friend, "Gone soon", false).getString("_id");
        DeviceStandIn phone = Screens.logIn("failsharer", "secret13");
        Screens.untilShows(phone, "\"Gone soon\"");
        Screens.until(phone, "PostActivity", "item eyesUpRecycler 0 share");
        // The post is deleted through the API while the share editor is open, so the upload that
        // follows points at a post that no longer exists.
        Accounts.api(friend, "api/v1/posts/" + post + "/delete", new JSONObject());
        String failed = Screens.untilShows(phone, "postImgRetry", "type captionEditText Too late", "tap toolbarRightTextButton", "tap positiveButton");
        assertTrue(failed, failed.contains("postUploadTitle AppCompatTextView \"Your post could not be uploaded.\""));
        // Retrying fails again, so the failed-upload card, and its Cancel button, must still be
        // there.
        failed = Screens.untilShows(phone, "postImgRetry", "tap postImgRetry", "wait 2000");
        assertTrue(failed, failed.contains("postImgCancel"));
        String cancelled = phone.drive("tap postImgCancel", "wait 1500", "screen");
        // Only the dump after the last "activity: " is checked, because the earlier dumps in the
        // output still hold the card.
        assertFalse(cancelled, cancelled.substring(cancelled.lastIndexOf("activity: ")).contains("postUploadContainer"));
    }
}
