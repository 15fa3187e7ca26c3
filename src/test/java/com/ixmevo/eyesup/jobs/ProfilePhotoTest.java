/*
 * Checks that a profile photo taken with the camera and cropped is added to the photo list on the
 * edit screen. The list goes from one item, the cell holding the add button, to two. No real
 * camera runs: the dump lists the capture intent as a system entry, and a picked file stands in
 * for the capture and goes on to the crop screen.
 */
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
public class ProfilePhotoTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void takesAProfilePhotoWithTheCameraCropsItAndItIsAdded() throws Exception {
        Accounts.signUp("photocat", "+15550190201", "secret12");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        String shown = Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText photocat", "type passwordEditText secret12", "tap loginButton");
        // Back closes a permission request that the main screen may show, as Screens.logIn does.
        if (shown.contains("system: ")) phone.drive("back"); // the main screen's permission request
        Screens.tab(phone, "navSettings");
        shown = Screens.until(phone, "EditProfileActivity", "tap profileLayout", "wait 1000", "tap toolbarRightButton", "wait 1000");
        assertTrue(shown, shown.contains("profilePhotoRecycler RecyclerView items=1"));
        // Menu item 1 is the camera, and "allow" grants the permission request that comes before
        // the capture.
        shown = phone.drive("item profilePhotoRecycler 0 addPhotoButton", "wait 500", "item menuListRecycler 1", "wait 800", "allow", "wait 800", "screen");
        assertTrue(shown, shown.contains("system: android.media.action.IMAGE_CAPTURE"));
        Screens.until(phone, "CropImageActivity", "pick src/main/res/drawable/prompt.png", "wait 1500");
        // Saving the crop returns to the edit screen, where the list must reach two items.
        shown = Screens.untilShows(phone, "profilePhotoRecycler RecyclerView items=2", "wait 600", "menu action_crop_save", "wait 2500");
        assertTrue(shown, shown.contains("EditProfileActivity") && shown.contains("profilePhotoRecycler RecyclerView items=2"));
    }
}
