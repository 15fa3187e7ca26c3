package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import com.ixmevo.eyesup.screens.activities.settings.NearbySettingsActivity;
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

    private static void switchOff() {
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof NearbySettingsActivity) ((SwitchCompat) a.findViewById(R.id.nearbySwitch)).setChecked(false);
        }
    }

    @Test
    public void aUserHidesThemselvesFromNearbyAndTheSettingIsKept() throws Exception {
        Accounts.signUp("nearbyme", "+15550160201", "secret12");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        String shown = Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText nearbyme", "type passwordEditText secret12", "tap loginButton");
        if (shown.contains("system: ")) phone.drive("back"); // the main screen's permission request

        Screens.tab(phone, "navSettings");
        shown = Screens.until(phone, "NearbySettingsActivity", "tap nearbyLayout", "wait 1000");
        assertTrue(shown, shown.contains("nearbySwitch SwitchCompat checked"));
        assertTrue(shown, shown.contains("nearbyDistanceText AppCompatTextView \"50 km\""));
        switchOff(); // the device's tap flips a switch without a click listener twice, so it is flipped here
        shown = phone.drive("tap toolbarLeftTextButton", "wait 500", "screen");
        assertTrue(shown, shown.contains("positiveButton AppCompatButton \"Confirm\""));
        shown = Screens.until(phone, "MainActivity", "tap positiveButton", "wait 1000");

        shown = Screens.until(phone, "NearbySettingsActivity", "tap nearbyLayout", "wait 1000");
        assertTrue(shown, shown.contains("nearbySwitch SwitchCompat unchecked"));
    }
}
