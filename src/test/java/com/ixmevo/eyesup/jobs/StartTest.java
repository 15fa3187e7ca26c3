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
public class StartTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void freshInstallGoesFromTheLauncherToLogin() throws Exception {
        DeviceStandIn phone = new DeviceStandIn();
        String shown = Screens.until(phone, "LoginActivity");
        assertTrue(shown, shown.contains("getStartedBtn AppCompatButton \"Get started\""));
        assertTrue(shown, shown.contains("loginBtn AppCompatButton \"Login\""));
    }

    @Test
    public void anAppOlderThanTheServerWantsIsAskedToUpdate() throws Exception {
        Accounts.minVersion("99");
        try {
            DeviceStandIn phone = new DeviceStandIn();
            Screens.until(phone, "LoginActivity");
            String shown = Screens.untilShows(phone, "actionButton", "tap loginBtn", "type emailEditText someone", "type passwordEditText secret12", "tap loginButton");
            assertTrue(shown, shown.contains("headerTitleText AppCompatTextView \"New version available\"") && shown.contains("actionButton AppCompatButton \"Update\""));
        } finally {
            Accounts.minVersion("");
        }
    }
}
