/*
 * Checks on a driven 360 by 640 dp phone that Account settings refuses a wrong password with an
 * error and opens with the right one, and that About leads to the Terms and Conditions page in a
 * WebView. Accounts signs up the user and Screens logs in first, and each step gives Screens.until
 * the activity it should end on.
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
public class SettingsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void accountSettingsOpenOnlyWithTheRightPasswordAndAboutOpensItsWebPages() throws Exception {
        Accounts.signUp("settingsme", "+15550170101", "secret12");
        DeviceStandIn phone = Screens.logIn("settingsme", "secret12");
        Screens.tab(phone, "navSettings");
        // The wait and screen commands make the returned text include the dialog's error message,
        // which the assertion searches for.
        String shown = phone.drive("tap accountLayout", "wait 800", "type dialogMessageEditText wrong12", "tap positiveButton", "wait 1000", "screen");
        assertTrue(shown, shown.contains("dialogMessageError AppCompatTextView \"The password is incorrect.\""));
        shown = Screens.until(phone, "AccountSettingsActivity", "type dialogMessageEditText secret12", "tap positiveButton");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"Account settings\""));

        Screens.until(phone, "AboutActivity", "back", "wait 500", "tap aboutLayout");
        shown = Screens.until(phone, "InAppWebViewActivity", "tap termsLayout");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"Terms and Conditions\""));
        assertTrue(shown, shown.contains("webView WebView"));
    }
}
