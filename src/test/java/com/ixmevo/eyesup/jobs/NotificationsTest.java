/*
 * Holds two notification tests. The first checks the bell badge: absent after login, shown after a
 * follow arrives, and gone once the list has been opened and left. The second checks the list
 * itself. Two followers are seeded, and the newest one is followed back from the list while the
 * other row stays. Opening the other follower's row marks every notification read on the server.
 * Clearing all through the toolbar menu must leave the list empty when reopened.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** Job 8: the bell's badge comes with a new follower (socket "notices") and goes once the list is seen. */
    @Test
    public void theBellBadgeShowsANewFollowerAndGoesOnceTheListIsOpened() throws Exception {
        JSONObject me = Accounts.signUp("badgeme", "+15550150101", "secret12");
        JSONObject fan = Accounts.signUp("badgefan", "+15550150102", "secret12");
        DeviceStandIn phone = Screens.logIn("badgeme", "secret12");
        String shown = phone.drive("wait 500", "screen");
        // The badge must be absent before the follow, or the later check would prove nothing.
        assertFalse(shown, shown.contains("notificationBadge View"));

        Accounts.follow(fan, me);
        // Polls up to 10 times at 300 ms (3 s) for the badge, then asserts.
        for (int i = 0; i < 10 && !shown.contains("notificationBadge View"); i++) shown = phone.drive("wait 300", "screen");
        assertTrue(shown, shown.contains("notificationBadge View"));

        Screens.until(phone, "NotificationActivity", "tap notificationButton", "wait 1000");
        shown = Screens.until(phone, "MainActivity", "back", "wait 1000");
        assertFalse(shown, shown.contains("notificationBadge View"));
    }

    /** Job 29: a follow shows in the list; follow back (the other rows stay), open a follower (read on the server), clear all. */
    @Test
    public void aFollowerIsListedFollowedBackOpenedAndTheListCleared() throws Exception {
        JSONObject me = Accounts.signUp("notifme", "+15550150111", "secret12");
        // notifearly follows first and notiffan second; the later rows show notiffan at row 0 and
        // notifearly at row 1.
        Accounts.follow(Accounts.signUp("notifearly", "+15550150113", "secret12"), me);
        Accounts.follow(Accounts.signUp("notiffan", "+15550150112", "secret12"), me);
        DeviceStandIn phone = Screens.logIn("notifme", "secret12");

        String shown = Screens.until(phone, "NotificationActivity", "tap notificationButton", "wait 1000");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"Notifications\""));
        assertTrue(shown, shown.contains("nameTextView AppCompatTextView \"notiffan Lovelace\""));
        assertTrue(shown, shown.contains("contextTextView AppCompatTextView \"started following you.\""));
        assertTrue(shown, shown.contains("followText AppCompatTextView \"Follow\""));

        // Following back from row 0 turns that row to "Friends" while notifearly's row stays.
        shown = phone.drive("item eyesUpRecycler 0 followText", "wait 1500", "screen");
        assertTrue(shown, shown.contains("friendshipStatusText AppCompatTextView \"Friends\""));
        assertTrue(shown, shown.contains("nameTextView AppCompatTextView \"notifearly Lovelace\""));
        Screens.until(phone, "ContactActivity", "item eyesUpRecycler 1", "wait 1000");
        Screens.until(phone, "NotificationActivity", "back", "wait 500");
        // After a row is opened, the server's notification list must contain no unread entry; the
        // same GET also supplies the failure message.
        assertFalse(Accounts.get(me, "api/v1/me/notifications"), Accounts.get(me, "api/v1/me/notifications").contains("\"hasRead\":false"));

        // Row 0 opens notiffan's profile, which now shows the friendship.
        shown = Screens.until(phone, "ContactActivity", "item eyesUpRecycler 0", "wait 1000");
        assertTrue(shown, shown.contains("profileNameText AppCompatTextView \"notiffan Lovelace\""));
        assertTrue(shown, shown.contains("friendButton AppCompatButton \"Friends\""));

        Screens.until(phone, "NotificationActivity", "back", "wait 1000");
        // Entry 0 of the toolbar menu is the clear-all action, which asks for confirmation.
        shown = phone.drive("tap toolbarRightButton", "wait 500", "item menuListRecycler 0", "wait 500", "screen");
        assertTrue(shown, shown.contains("dialogMessageText AppCompatTextView \"Clear all notifications?\""));
        // Confirming, going back and reopening the list proves the clear reached beyond the open
        // screen.
        shown = phone.drive("tap positiveButton", "wait 1000", "back", "wait 500", "tap notificationButton", "wait 1500", "screen");
        assertTrue(shown, shown.contains("activity: com.ixmevo.eyesup.screens.activities.NotificationActivity"));
        assertFalse(shown, shown.contains("started following you."));
    }
}
