/*
 * Runs two profile flows on a simulated phone. In the first, the user follows another account from
 * its profile, renames themself and sets a gender. In the second, the user sets an About text and
 * then uploads a new profile photo and cover photo. Other users' profiles are opened directly by
 * starting ContactActivity with a USERID taken from the signUp reply. Both tests check the screen
 * dumps, and the second also checks the account through the server's "me" endpoint.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertEquals;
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
public class ProfileTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aUserFollowsAnotherUserAndEditsTheirOwnName() throws Exception {
        // The other account's id comes from the user._id field of the signUp reply.
        String other = Accounts.signUp("profileother", "+15550107101", "secret12").getJSONObject("user").getString("_id");
        Accounts.signUp("profileme", "+15550107102", "secret12");
        DeviceStandIn phone = Screens.logIn("profileme", "secret12");

        String shown = Screens.until(phone, "ContactActivity", "start .screens.activities.ContactActivity USERID=" + other, "wait 1000");
        assertTrue(shown, shown.contains("followButton AppCompatButton \"Follow\""));
        // Following must turn the button into "Following" and raise the followers count to 1.
        shown = phone.drive("tap followButton", "wait 1000", "screen");
        assertTrue(shown, shown.contains("followingButton AppCompatButton \"Following\""));
        assertTrue(shown, shown.contains("followersCount AppCompatTextView \"1\""));

        Screens.until(phone, "MainActivity", "back");
        shown = Screens.until(phone, "EditProfileActivity", "tap navSettings", "wait 500", "tap profileLayout", "wait 1000", "tap toolbarRightButton", "wait 1000");
        // Before any edit, the first name shows the username.
        assertTrue(shown, shown.contains("firstNameEdit AppCompatEditText \"profileme\""));
        // Menu entry 2 sets the gender, and the left toolbar button saves and returns to the
        // profile.
        shown = Screens.until(phone, "ContactActivity", "type firstNameEdit Ada", "tap genderEdit", "wait 500", "item menuListRecycler 2",
                "wait 300", "tap toolbarLeftTextButton", "wait 1000");
        assertTrue(shown, shown.contains("toast: Your profile has been saved."));
        // The shown name is the new first name plus the last name that every account from
        // Accounts.signUp gets in these tests.
        assertTrue(shown, shown.contains("profileNameText AppCompatTextView \"Ada Lovelace\""));
        shown = Screens.until(phone, "EditProfileActivity", "wait 1000", "tap toolbarRightButton", "wait 1000");
        // Gender menu entry 2 is shown as "Neutral" when the edit screen is reopened.
        assertTrue(shown, shown.contains("genderEdit AppCompatTextView \"Neutral\""));
    }

    /** Job 25: on one's own profile a new profile photo (camera, crop) and cover photo (camera) are uploaded; About stays. */
    @Test
    public void fromTheProfileANewProfilePhotoAndCoverPhotoAreUploadedAndAboutStays() throws Exception {
        JSONObject me = Accounts.signUp("coverdog", "+15550107103", "secret12");
        DeviceStandIn phone = Screens.logIn("coverdog", "secret12");
        Screens.tab(phone, "navSettings");
        Screens.until(phone, "EditProfileActivity", "tap profileLayout", "wait 1000", "tap toolbarRightButton", "wait 1000");
        // Saving the About text returns to the user's own profile, which must show it.
        String shown = Screens.until(phone, "ContactActivity", "type captionEditText Hello there", "tap toolbarLeftTextButton", "wait 1000");
        assertTrue(shown, shown.contains("profileAbout EyesUpSocialTextView \"Hello there\""));

        // Menu item 1 on the profile photo is the camera. A picked file stands in for the capture
        // and goes to the crop screen.
        shown = phone.drive("wait 1000", "tap profileImage", "wait 800", "item menuListRecycler 1", "wait 800", "allow", "wait 800", "screen");
        assertTrue(shown, shown.contains("system: android.media.action.IMAGE_CAPTURE"));
        Screens.until(phone, "CropImageActivity", "pick src/main/res/drawable/prompt.png", "wait 1500");
        Screens.until(phone, "ContactActivity", "menu action_crop_save", "wait 2500");
        // Tapping the cover photo opens a menu titled "Cover photo".
        shown = phone.drive("wait 1000", "tap coverImage", "wait 800", "screen");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"Cover photo\""));
        // For the cover, the picked file is not sent to the crop screen. The About text must still
        // be shown after the upload.
        shown = phone.drive("item menuListRecycler 1", "wait 800", "pick src/main/res/drawable/prompt.png", "wait 2500", "screen");
        assertTrue(shown, shown.contains("profileAbout EyesUpSocialTextView \"Hello there\""));
        JSONObject user = new JSONObject(Accounts.get(me, "api/v1/me")).getJSONObject("data");
        // The server must have exactly one profile photo for the account and a non-null cover URL.
        assertEquals(user.toString(), 1, user.getJSONArray("photos").length());
        assertFalse(user.toString(), user.isNull("coverPhotoUrl"));
    }
}
