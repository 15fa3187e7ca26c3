/*
 * Drives one logged-in phone through two incoming calls from a befriended account and checks the
 * ringing screen, the rejection and the recovery after each. The first call arrives while the
 * app's sockets are up. The second is placed after only the calls channel has been disconnected,
 * and the phone reaches CallActivity through the "push" action. After each rejection the test
 * waits for the caller's side to report the ended call state. It then sends a chat message to show
 * that live delivery works again. Every step depends on the screen state left by the one before
 * it.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.connectivity.SocketManager;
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
public class IncomingCallTest {
    /**
     * Runs once before any test in the class; the value ServerStandIn.url returns is ignored here.
     */
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aFriendCallsTheCallScreenRingsAndTheCallIsRejected() throws Exception {
        // cal is the callee who logs in on the phone, and dan is the caller; both accounts use the
        // same password.
        JSONObject cal = Accounts.signUp("callcal", "+15550180003", "secret12"), dan = Accounts.signUp("calldan", "+15550180004", "secret12");
        Accounts.befriend(cal, dan);
        // The caller acts from outside the phone through a CallTest.Friend built from dan's access
        // token.
        CallTest.Friend friend = new CallTest.Friend(dan.getString("accessToken"));
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "MainActivity", "tap loginBtn", "type emailEditText callcal", "type passwordEditText secret12", "tap loginButton");
        phone.drive("wait 2000");
        // A voice call (isVideo false), addressed by the callee's _id taken from the sign-up
        // response.
        friend.say("attemptCall", new JSONObject().put("calleeId", cal.getJSONObject("user").getString("_id")).put("isVideo", false));
        String ringing = Screens.until(phone, "CallActivity");
        assertTrue(ringing, ringing.contains("nameText AppCompatTextView \"calldan Lovelace\"")
                && ringing.contains("statusText AppCompatTextView \"Incoming call\"") && ringing.contains("callAcceptBtn"));

        // "screen" comes last, so the returned text shows the state after the end button and the
        // 500 ms pause.
        String rejected = phone.drive("allow", "tap dismissText", "tap callEndBtn", "wait 500", "screen");
        assertTrue(rejected, rejected.contains("statusText AppCompatTextView \"Call ended\""));
        // Blocks until the caller side reports a status beginning with callState 2; the second
        // rejection waits for the same text.
        friend.until(phone, "status {\"callState\":2");
        assertTrue(Screens.until(phone, "MainActivity").contains("bottomNavigation"));
        // The missed-call preview is looked for on the chats tab, reached only after MainActivity
        // is back.
        String chats = Screens.untilShows(phone, "missed a call", "tap navChats");
        assertTrue(chats, chats.contains("previewText EmojiAppCompatTextView \"You missed a call from calldan\""));
        Accounts.message(dan, cal, "Call you later", null); // the sockets are back: it comes live
        assertTrue(Screens.untilShows(phone, "Call you later").contains("previewText EmojiAppCompatTextView \"Call you later\""));

        // With the app's calls socket down, the next call reaches it as a push (job 35) and rings.
        phone.drive("push"); // the first call's push, already rung through the socket
        io.socket.thread.EventThread.exec(() -> SocketManager.INSTANCE.getCallsChannel().disconnect()); // dropped on its own thread
        phone.drive("wait 1000");
        // This time a video call (isVideo true), placed once the calls channel is down and a
        // second has passed.
        friend.say("attemptCall", new JSONObject().put("calleeId", cal.getJSONObject("user").getString("_id")).put("isVideo", true));
        // The wait list repeats "push" after each pause, so a pending push is delivered while the
        // test waits for CallActivity.
        ringing = Screens.until(phone, "CallActivity", "wait 1000", "push");
        assertTrue(ringing, ringing.contains("statusText AppCompatTextView \"Incoming call\""));
        // Declined, the caller hears it, and the sockets are back.
        phone.drive("tap dismissText", "tap callEndBtn");
        friend.until(phone, "status {\"callState\":2");
        Screens.until(phone, "MainActivity");
        // A second message after the second call shows that live delivery comes back this time
        // too.
        Accounts.message(dan, cal, "Busy?", null);
        assertTrue(Screens.untilShows(phone, "Busy?").contains("previewText EmojiAppCompatTextView \"Busy?\""));
    }
}
