package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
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
        String other = Accounts.signUp("profileother", "+15550107101", "secret12").getJSONObject("user").getString("_id");
        Accounts.signUp("profileme", "+15550107102", "secret12");
        DeviceStandIn phone = Screens.logIn("profileme", "secret12");

        String shown = Screens.until(phone, "ContactActivity", "start .screens.activities.ContactActivity USERID=" + other, "wait 1000");
        assertTrue(shown, shown.contains("followButton AppCompatButton \"Follow\""));
        shown = phone.drive("tap followButton", "wait 1000", "screen");
        assertTrue(shown, shown.contains("followingButton AppCompatButton \"Following\""));
        assertTrue(shown, shown.contains("followersCount AppCompatTextView \"1\""));

        Screens.until(phone, "MainActivity", "back");
        shown = Screens.until(phone, "EditProfileActivity", "tap navSettings", "wait 500", "tap profileLayout", "wait 1000", "tap toolbarRightButton", "wait 1000");
        assertTrue(shown, shown.contains("firstNameEdit AppCompatEditText \"profileme\""));
        shown = Screens.until(phone, "ContactActivity", "type firstNameEdit Ada", "tap genderEdit", "wait 500", "item menuListRecycler 2",
                "wait 300", "tap toolbarLeftTextButton", "wait 1000");
        assertTrue(shown, shown.contains("toast: Your profile has been saved."));
        assertTrue(shown, shown.contains("profileNameText AppCompatTextView \"Ada Lovelace\""));
        shown = Screens.until(phone, "EditProfileActivity", "wait 1000", "tap toolbarRightButton", "wait 1000");
        assertTrue(shown, shown.contains("genderEdit AppCompatTextView \"Neutral\""));
    }
}
