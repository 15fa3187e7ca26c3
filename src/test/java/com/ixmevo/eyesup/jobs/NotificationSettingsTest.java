/*
 * Checks that the push notification switch is kept. It is on for a new account, and after it is
 * turned off and the screen is left, reopening the screen from the settings tab must show it off.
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
public class NotificationSettingsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void theNotificationSwitchesAreKeptOnThePhone() throws Exception {
        Accounts.signUp("notifyme", "+15550170111", "secret12");
        DeviceStandIn phone = Screens.logIn("notifyme", "secret12");
        Screens.tab(phone, "navSettings");
        String shown = Screens.until(phone, "NotificationSettingsActivity", "tap notificationLayout");
        assertTrue(shown, shown.contains("notificationPushSwitch SwitchCompat checked"));
        // Toggling and pressing back returns straight to MainActivity; no confirmation step is
        // driven here.
        Screens.until(phone, "MainActivity", "tap notificationPushSwitch", "back");
        shown = Screens.until(phone, "NotificationSettingsActivity", "tap notificationLayout");
        assertTrue(shown, shown.contains("notificationPushSwitch SwitchCompat unchecked"));
    }
}
