/*
 * Covers media in chats from both ends. The first test, as the sender, sends a camera photo, an
 * ephemeral photo, a camera video and an album photo, answering the camera or gallery with test
 * files, and checks each message through the server's conversation list. The second seeds a chat
 * through the API with a photo, a contact card, a video, a voice note and an ephemeral photo. It
 * then opens each one on the receiving phone: the photo viewer, saving, the contact screen, the
 * video player and audio playback.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the camera first: FileProvider keeps the first test's data folder for the class
public class ChatPhotoTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void takesAPhotoWithTheCameraInAChatAndSendsItThenAnEphemeralOne() throws Exception {
        JSONObject me = Accounts.signUp("photoann", "+15550190101", "secret12"), friend = Accounts.signUp("photobea", "+15550190102", "secret12");
        Accounts.befriend(me, friend);
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        String shown = Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText photoann", "type passwordEditText secret12", "tap loginButton");
        if (shown.contains("system: ")) phone.drive("back"); // the main screen's permission request
        Screens.openNewChat(phone, "photob");
        shown = phone.drive("wait 1000", "tap showMoreButton", "tap chatCameraBtn", "wait 1000", "allow", "wait 500", "screen");
        assertTrue(shown, shown.contains("system: android.media.action.IMAGE_CAPTURE"));
        // pick answers the pending system request with this file. The sent message shows its send
        // status once it is in the list.
        shown = Screens.untilShows(phone, "msgSendStatus", "pick src/main/res/drawable/prompt.png", "wait 2000");
        assertTrue(shown, shown.contains("eyesUpRecycler RecyclerView items=1") && shown.contains("msgContentImage2"));
        // The first conversation the server lists for this user has this photo as its last
        // message, sent as non-secret.
        assertFalse(new org.json.JSONObject(Accounts.get(me, "api/v1/me/conversations")).getJSONArray("data").getJSONObject(0).getJSONObject("lastMessage").getBoolean("isSecret"));

        // A long tap on the camera button opens a menu, and item 1 takes the ephemeral photo.
        shown = phone.drive("tap showMoreButton", "longtap chatCameraBtn", "wait 500", "item menuListRecycler 1", "wait 1000", "screen");
        // The permission prompt may or may not show here, so it is granted only when present.
        if (shown.contains("REQUEST_PERMISSIONS")) phone.drive("allow", "wait 500");
        Screens.untilShows(phone, "eyesUpRecycler RecyclerView items=2", "pick src/main/res/drawable/prompt.png", "wait 2000");
        assertTrue(new org.json.JSONObject(Accounts.get(me, "api/v1/me/conversations")).getJSONArray("data").getJSONObject(0).getJSONObject("lastMessage").getBoolean("isSecret"));

        // A video from the camera (the clip is 2 s long) is sent and reaches the friend.
        shown = phone.drive("tap showMoreButton", "tap chatVideoBtn", "wait 1500", "screen");
        if (shown.contains("REQUEST_PERMISSIONS")) phone.drive("allow", "wait 500");
        shown = Screens.untilShows(phone, "msgDurationText", "pick src/test/resources/clip.mp4", "wait 2000");
        // The 2 s clip shows as 00:02, and it is the third item.
        assertTrue(shown, shown.contains("eyesUpRecycler RecyclerView items=3") && shown.contains("msgDurationText AppCompatTextView \"00:02\""));
        JSONObject video = new JSONObject(Accounts.get(friend, "api/v1/me/conversations")).getJSONArray("data").getJSONObject(0).getJSONObject("lastMessage");
        // On the friend's side, the last message is type 3 with an .mp4 attachment and a 2 s
        // duration.
        assertTrue(video.toString(), video.getInt("type") == 3 && video.getString("attachmentUrl").endsWith(".mp4") && video.getInt("videoDuration") == 2);

        // The album strip shows the phone's photos; a photo tapped, then its selector, is sent and reaches the friend.
        shown = phone.drive("media src/main/res/drawable/prompt.png", "tap showMoreButton", "tap chatAlbumBtn", "wait 1000", "screen");
        if (shown.contains("REQUEST_PERMISSIONS")) phone.drive("allow", "wait 500");
        // Tapping the image shows its selector, and tapping the selector sends it, which makes
        // four items.
        Screens.untilShows(phone, "selectorImage", "item galleryImageRecycler 0 imageView", "wait 1200");
        Screens.untilShows(phone, "eyesUpRecycler RecyclerView items=4", "item galleryImageRecycler 0 selectorImage", "wait 1500");
        // Starts from the video message (type 3), so the loop polls at least once. It gives up
        // after 20 polls, about 10 s of phone time plus request time, and the assertion below then
        // fails.
        JSONObject photo = video;
        for (int i = 0; i < 20 && photo.getInt("type") != 2; i++) {
            phone.drive("wait 500");
            photo = new JSONObject(Accounts.get(friend, "api/v1/me/conversations")).getJSONArray("data").getJSONObject(0).getJSONObject("lastMessage");
        }
        assertTrue(photo.toString(), photo.getInt("type") == 2 && photo.getString("attachmentUrl").endsWith(".png"));
    }

    @Test
    public void theFriendOpensTheChatPhotoOnThePhotoScreenAndTheContactCard() throws Exception {
        JSONObject me = Accounts.signUp("friendann", "+15550190301", "secret12"), friend = Accounts.signUp("friendbea", "+15550190302", "secret12");
        JSONObject other = Accounts.signUp("friendcid", "+15550190303", "secret12");
        Accounts.befriend(me, friend);
        // Posts a photo and sends its first image URL as a type 2 message in a new chat to the
        // friend.
        String chat = Accounts.message(me, friend, null, Accounts.post(me, "A photo", true).getJSONArray("imageUrls").getString(0));
        // Type 4 is a contact card pointing at the third user.
        Accounts.api(me, "api/v1/conversations/" + chat + "/new_message", new JSONObject().put("type", 4).put("contactId", other.getJSONObject("user").getString("_id")).put("localId", "card"));
        DeviceStandIn phone = Screens.logIn("friendbea", "secret12");
        Screens.tab(phone, "navChats");
        // Tapping the chat row opens the chat; the card's name must be on screen.
        Screens.untilShows(phone, "contactCardName", "wait 1500", "tap container", "wait 2000");
        String shown = Screens.until(phone, "PhotoActivity", "tap msgContentImage2", "wait 1000");
        assertTrue(shown, shown.contains("photoPager ViewPager"));
        shown = phone.drive("back", "wait 1000", "longtap msgContentImage2", "wait 1000", "tap \"Save\"", "wait 1000", "allow", "wait 1000", "screen");
        assertTrue(shown, shown.contains("toast: Downloading ") && shown.contains("activity: com.ixmevo.eyesup.screens.activities.ChatActivity")); // saved once storage is granted
        // Tapping the card opens the third user's profile, named from the first and last name that
        // signUp sent.
        shown = Screens.until(phone, "ContactActivity", "wait 500", "tap contactCard", "wait 1500");
        assertTrue(shown, shown.contains("profileNameText AppCompatTextView \"friendcid Lovelace\""));
        // A video, a voice note and an ephemeral photo (the list shows the newest first: items 2, 1, 0).
        JSONObject clip = Accounts.video(me, "A clip", "src/test/resources/clip.mp4");
        // Reuses the uploaded post's video and thumbnail URLs. The voice note below plays the same
        // MP4 as audio, and the ephemeral photo is the thumbnail.
        Accounts.api(me, "api/v1/conversations/" + chat + "/new_message", new JSONObject().put("type", 3).put("attachmentUrl", clip.getString("videoUrl")).put("thumbnailUrl", clip.getString("videoThumbnailUrl")).put("videoDuration", 2).put("localId", "video"));
        Accounts.api(me, "api/v1/conversations/" + chat + "/new_message", new JSONObject().put("type", 1).put("attachmentUrl", clip.getString("videoUrl")).put("audioDuration", 2).put("localId", "voice"));
        Accounts.api(me, "api/v1/conversations/" + chat + "/new_message", new JSONObject().put("type", 2).put("isSecret", true).put("attachmentUrl", clip.getString("videoThumbnailUrl")).put("localId", "secret"));
        Screens.untilShows(phone, "exo_duration AppCompatTextView \"00:02\"", "back", "wait 2000", "item eyesUpRecycler 2 msgContentImage2", "wait 500", "tap positiveButton"); // on mobile data it asks first
        shown = phone.drive("wait 1500", "screen");
        // Playback has moved past 00:00, so the video is playing.
        assertTrue(shown, shown.contains("ExoPlayerActivity") && !shown.contains("exo_position AppCompatTextView \"00:00\""));
        shown = phone.drive("back", "wait 1000", "item eyesUpRecycler 1 msgContentAudio", "wait 1000", "screen");
        assertTrue(shown, shown.contains("audioDuration AppCompatTextView \"00:01\"")); // playing: the time counts
        shown = phone.drive("item eyesUpRecycler 1 msgContentAudio", "wait 1500", "screen");
        assertTrue(shown, shown.contains("audioDuration AppCompatTextView \"00:01\"")); // paused: it stands
        shown = phone.drive("item eyesUpRecycler 1 msgContentAudio", "wait 2500", "screen");
        assertTrue(shown, shown.contains("audioDuration AppCompatTextView \"00:02\"") && !shown.contains("audioLoadingIcon")); // played to its end
        shown = Screens.until(phone, "PhotoActivity", "item eyesUpRecycler 0 msgContentImage2", "wait 1000");
        // Item 0 is the ephemeral photo. The pager counts 2, and by now the chat holds exactly two
        // type 2 messages.
        assertTrue(shown, shown.contains("photoPager ViewPager") && shown.contains("toolbarText AppCompatTextView \"1 of 2\""));
    }
}
