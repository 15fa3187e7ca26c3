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
public class NearbySettingsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aUserHidesThemselvesFromNearbyAndTheSettingIsKept() throws Exception {
        Accounts.signUp("nearbyme", "+15550160201", "secret12");
        DeviceStandIn phone = Screens.logIn("nearbyme", "secret12");

        Screens.tab(phone, "navSettings");
        String shown = Screens.until(phone, "NearbySettingsActivity", "tap nearbyLayout", "wait 1000");
        assertTrue(shown, shown.contains("nearbySwitch SwitchCompat checked"));
        assertTrue(shown, shown.contains("nearbyDistanceText AppCompatTextView \"50 km\""));
        shown = phone.drive("slide nearbyDistance 120", "screen");
        assertTrue(shown, shown.contains("nearbyDistanceText AppCompatTextView \"20 km\""));
        shown = phone.drive("tap nearbySwitch", "tap toolbarLeftTextButton", "wait 500", "screen");
        assertTrue(shown, shown.contains("positiveButton AppCompatButton \"Confirm\""));
        Screens.until(phone, "MainActivity", "tap positiveButton", "wait 1000");

        shown = Screens.until(phone, "NearbySettingsActivity", "tap nearbyLayout", "wait 1000");
        assertTrue(shown, shown.contains("nearbySwitch SwitchCompat unchecked"));
        assertTrue(shown, shown.contains("nearbyDistanceText AppCompatTextView \"20 km\""));
    }
}
