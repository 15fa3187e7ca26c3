/*
 * Checks both sides of the QR code feature. The settings tab shows the user's own code and name.
 * The contacts tab opens a scanner, and a scanned user id opens that user's profile. A well-formed
 * id that belongs to no user still opens the profile screen, which must stop showing its progress
 * bar. Camera permission is granted in advance, so the scanner needs no prompt.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QrCodeTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aUserShowsTheirQrCodeAndAScannedUserIdOpensThatProfile() throws Exception {
        String other = Accounts.signUp("qrother", "+15550160401", "secret12").getJSONObject("user").getString("_id");
        Accounts.signUp("qrme", "+15550160402", "secret12");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DeviceStandIn phone = Screens.logIn("qrme", "secret12");

        Screens.tab(phone, "navSettings");
        // On the settings tab, the floating button opens the user's own QR code.
        String shown = Screens.until(phone, "QrCodeActivity", "tap fab", "wait 1000");
        assertTrue(shown, shown.contains("qrCodeImage"));
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"qrme Lovelace\""));

        Screens.until(phone, "MainActivity", "back");
        Screens.tab(phone, "navContacts");
        // On the contacts tab, the floating button opens a menu whose item 1 is the scanner.
        Screens.until(phone, "QrScanActivity", "tap fab", "wait 300", "item menuListRecycler 1", "wait 1000");
        // "scan" gives the scan screen the other user's id as the scanned content, and the app
        // then opens that profile.
        shown = Screens.until(phone, "ContactActivity", "wait 1000", "scan " + other, "wait 1000");
        assertTrue(shown, shown.contains("profileNameText AppCompatTextView \"qrother Lovelace\""));

        // 24 characters that are no user's id: the profile opens and stops loading
        Screens.until(phone, "MainActivity", "back");
        Screens.until(phone, "QrScanActivity", "tap fab", "wait 300", "item menuListRecycler 1", "wait 1000");
        shown = Screens.until(phone, "ContactActivity", "wait 1000", "scan 0123456789abcdef01234567", "wait 1500");
        assertFalse(shown, shown.contains("progressBar"));
    }
}
