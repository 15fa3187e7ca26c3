/*
 * Checks push handling. Server actions by a second account are delivered to the phone as pushes,
 * which show a badge and a system notification. A new token given to the push service is
 * registered, so a later push is recorded for that token. The token step calls the service
 * directly through Robolectric rather than through the phone's commands.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import com.ixmevo.eyesup.service.EyesUpPushService;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** Job 35: a follow and a message arrive as pushes and show system notifications; a new FCM token reaches the server. */
    @Test
    public void followAndMessagePushesShowNotificationsAndANewTokenIsRegistered() throws Exception {
        JSONObject me = Accounts.signUp("pushme", "+15550150121", "secret12");
        JSONObject fan = Accounts.signUp("pushfan", "+15550150122", "secret12");
        DeviceStandIn phone = Screens.logIn("pushme", "secret12");
        phone.drive("wait 1000");

        Accounts.follow(fan, me);
        Accounts.message(fan, me, "Hello from the push test", null);
        String shown = phone.drive("push", "wait 1500", "screen");
        assertTrue(shown, shown.contains("push: 2 delivered"));
        assertTrue(shown, shown.contains("notificationBadge View"));

        shown = phone.drive("notifications");
        assertTrue(shown, shown.contains("notification 1: ") && !shown.contains("notification 2: "));
        assertTrue(shown, shown.contains(" \"pushfan Lovelace\" \"started following you.\""));

        // The service is built and created by Robolectric and handed a new token directly, the way
        // the platform calls it.
        Robolectric.buildService(EyesUpPushService.class).create().get().onNewToken("pushtest-new-token");
        phone.drive("wait 1000");
        Accounts.follow(Accounts.signUp("pushthird", "+15550150123", "secret12"), me);
        // The follow by a newly created account must produce exactly one push recorded for the new
        // token.
        assertEquals(1, Accounts.pushes("pushtest-new-token").length());
    }
}
