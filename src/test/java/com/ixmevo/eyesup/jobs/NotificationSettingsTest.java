package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import com.ixmevo.eyesup.R;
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
public class NotificationSettingsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void theNotificationSwitchesAreKeptOnThePhone() throws Exception {
        Accounts.signUp("notifyme", "+15550170111", "secret12");
        DeviceStandIn phone = new DeviceStandIn();
        // A phone with the app's notifications allowed (Robolectric starts with them blocked).
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        Screens.until(phone, "LoginActivity");
        String shown = Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText notifyme", "type passwordEditText secret12", "tap loginButton");
        if (shown.contains("system: ")) phone.drive("back"); // the main screen's permission request
        Screens.tab(phone, "navSettings");
        shown = Screens.until(phone, "NotificationSettingsActivity", "tap notificationLayout");
        assertTrue(shown, shown.contains("notificationPushSwitch SwitchCompat checked"));

        // The device stand-in's "tap" flips a switch that has no click listener twice (performClick, then
        // toggle), so the finger's single flip is made on the shown switch itself.
        Activity shownScreen = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        shownScreen.findViewById(R.id.notificationPushSwitch).performClick();
        Screens.until(phone, "MainActivity", "back");
        shown = Screens.until(phone, "NotificationSettingsActivity", "tap notificationLayout");
        assertTrue(shown, shown.contains("notificationPushSwitch SwitchCompat unchecked"));
    }
}
