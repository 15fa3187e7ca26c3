/*
 * Checks the invite screen reached from the contacts tab. A phone contact whose number belongs to
 * an EyesUp account can be followed and opened from it, and a contact without an account is
 * offered an invite instead. The test seeds two phone contacts, follows and opens the matched row,
 * and leaves the screen. It then checks that no toast appeared and that the settings tab still
 * shows the logged-in user.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertFalse;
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
public class InviteFriendsTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aUserFollowsAPhoneContactWhoUsesEyesUpAndLeavesStillSignedIn() throws Exception {
        Accounts.signUp("invitepal", "+15550160502", "secret12");
        Accounts.signUp("inviteme", "+15550160501", "secret12");
        DeviceStandIn phone = Screens.logIn("inviteme", "secret12");
        // The first contact's number is written in a different format from the one invitepal
        // signed up with; the Follow label asserted below shows they are still matched.
        phone.drive("contact Ada Friend (555)016-0502", "contact Bob Stranger +15550169999"); // one uses EyesUp, one doesn't

        Screens.tab(phone, "navContacts");
        // Opens row 0 of the fab's menu list, answers the prompt with "allow", and gives the
        // contact matching two seconds.
        String shown = Screens.until(phone, "InviteFriendsActivity", "tap fab", "wait 300", "item menuListRecycler 0", "wait 500", "allow", "wait 2000");
        assertTrue(shown, shown.contains("nameText3 AppCompatTextView \"Ada Friend\""));
        assertTrue(shown, shown.contains("followText AppCompatTextView \"Follow\""));
        assertTrue(shown, shown.contains("followText2 AppCompatTextView \"Invite\"")); // Bob isn't on EyesUp
        // Row 0 of eyesUpRecycler is the matched contact, so its followText is the Follow button
        // checked above.
        shown = phone.drive("item eyesUpRecycler 0 followText", "wait 1000", "screen");
        assertTrue(shown, shown.contains("\"Following\""));
        // After following, opening the same row leads to a chat with that user, identified by
        // their full display name.
        shown = Screens.until(phone, "ChatActivity", "wait 1000", "item eyesUpRecycler 0", "wait 1500");
        assertTrue(shown, shown.contains("\"invitepal Lovelace\""));
        Screens.until(phone, "InviteFriendsActivity", "back", "wait 500");

        shown = Screens.until(phone, "MainActivity", "tap toolbarLeftButton", "wait 1000");
        // Leaving must not raise any toast; the check covers every "toast: " marker in the
        // returned text.
        assertFalse(shown, shown.contains("toast: "));
        shown = Screens.tab(phone, "navSettings");
        assertTrue(shown, shown.contains("userTextName AppCompatTextView \"inviteme Lovelace\""));
    }
}
