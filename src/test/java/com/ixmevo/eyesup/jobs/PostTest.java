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
public class PostTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** A text post goes up over mobile data once allowed, and the Board shows it. */
    @Test
    public void writesATextPostFromTheDashboardButton() throws Exception {
        Accounts.signUp("poster", "+15550113001", "secret13");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText poster", "type passwordEditText secret13", "tap loginButton");
        Screens.until(phone, "PostActivity", "tap fab");
        Screens.until(phone, "MainActivity", "type captionEditText Hello board", "tap toolbarRightTextButton", "tap positiveButton");
        String shown = Screens.untilShows(phone, "captionText EyesUpSocialTextView \"Hello board\"", "wait 1000");
        assertTrue(shown, shown.contains("captionText EyesUpSocialTextView \"Hello board\""));
    }
}
