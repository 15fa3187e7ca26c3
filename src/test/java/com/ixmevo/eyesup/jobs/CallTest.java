/*
 * Plays a voice call and then a video call end to end. The phone, driven through Robolectric,
 * signs in and calls from a chat, while a second socket.io client on the server's /calls namespace
 * acts as the friend's phone and answers by emitting the signalling events. Friend queues every
 * event it hears, and until() drains that queue, advancing the phone between empty polls so both
 * sides make progress. After each call the test checks the chat, and messages from the friend must
 * then arrive live.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallTest {
    @BeforeClass
    public static void server() {
        // Its return value is discarded; the call runs once, before any test in the class.
        ServerStandIn.url();
    }

    /** The friend's phone: a socket on the server's /calls namespace, signed in with the friend's access token. */
    static final class Friend {
        final Socket socket;
        /**
         * Each entry is the event name, plus a space and the first argument's text when there is
         * one (for example "calls {...}"). until() matches on that prefix.
         */
        final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

        Friend(String token) throws Exception {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            // The friend signs in with the token as a query parameter, not with an Authorization
            // header as the sockets in Accounts do.
            options.query = "token=" + token;
            socket = IO.socket(ServerStandIn.url() + "calls", options);
            for (String event : new String[] {"connect", "calls", "status", "answer"}) {
                socket.on(event, args -> heard.add(event + (args.length > 0 ? " " + args[0] : "")));
            }
            socket.connect();
            // Blocks until connected. With no phone to drive, a failure shows as an AssertionError
            // after about 10 s.
            until(null, "connect");
        }

        /** Waits (the phone running meanwhile) until the friend hears an event starting with this text, and returns it. */
        String until(DeviceStandIn phone, String event) throws Exception {
            // Polls at most 50 times for 200 ms each, about 10 s in all. Events that do not match
            // are taken off the queue and lost, so a later call cannot wait for them.
            for (int i = 0; i < 50; i++) {
                String heardNow = heard.poll(200, TimeUnit.MILLISECONDS);
                // Only an empty poll advances the phone, by 200 ms, so the app's pending work can
                // run.
                if (heardNow == null && phone != null) phone.drive("wait 200");
                if (heardNow != null && heardNow.startsWith(event)) return heardNow;
            }
            throw new AssertionError("the friend never heard " + event);
        }

        void say(String event, JSONObject data) {
            socket.emit(event, data);
        }
    }

    @Test
    public void callsAFriendFromTheChatTheFriendAnswersThenHangsUp() throws Exception {
        JSONObject ann = Accounts.signUp("callann", "+15550180001", "secret12"), bea = Accounts.signUp("callbea", "+15550180002", "secret12");
        Accounts.befriend(ann, bea);
        // Connected before the phone logs in, so it is already listening when the call rings.
        Friend friend = new Friend(bea.getString("accessToken"));
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "MainActivity", "tap loginBtn", "type emailEditText callann", "type passwordEditText secret12", "tap loginButton");
        Screens.until(phone, "NewConversationActivity", "tap navChats", "tap fab", "item menuListRecycler 0");
        Screens.until(phone, "ChatActivity", "wait 1000", "item eyesUpRecycler 0");
        String calling = phone.drive("wait 1000", "type captionEditText Hi Bea", "tap sendButton", "wait 1500", "tap toolbarVoiceBtn", "wait 500", "allow", "wait 1000", "screen");
        assertTrue(calling, calling.contains("statusText AppCompatTextView \"Calling…\""));

        String rings = friend.until(phone, "calls");
        // Strips the 6-character "calls " prefix, leaving the JSON payload whose "o" object holds
        // the call's conversationId.
        String conversationId = new JSONObject(rings.substring("calls ".length())).getJSONObject("o").getString("conversationId");
        friend.say("attemptAnswer", new JSONObject().put("conversationId", conversationId));
        // The friend's offer carries their user id and a minimal SDP with one audio and one video
        // media line.
        JSONObject offer = new JSONObject().put("data", new JSONObject().put("userId", bea.getJSONObject("user").getString("_id")).put("type", "offer")
                .put("sdp", "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:bea bea_audio\r\n"
                        + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bea bea_video\r\n"));
        friend.say("offer", offer);
        friend.until(phone, "answer");
        friend.say("startCall", new JSONObject().put("timestamp", String.valueOf(System.currentTimeMillis())));
        String talking = phone.drive("wait 2000", "screen");
        // "00:0" means the timer shows less than ten seconds of talk.
        assertTrue(talking, talking.contains("statusText AppCompatTextView \"Ongoing call\"") && talking.contains("timerText AppCompatTextView \"00:0"));

        friend.say("endCall", new JSONObject().put("conversationId", conversationId));
        Screens.until(phone, "MainActivity");
        String after = Screens.until(phone, "ChatActivity", "tap container", "wait 1500");
        assertTrue(after, after.contains("msgContentText EyesUpSocialTextView \"Hi Bea\""));
        after = Screens.untilShows(phone, "Call with");
        // "0:0" means the logged call lasted less than ten seconds.
        assertTrue(after, after.contains("msgContent AppCompatTextView \"Call with callbea ended (0:0"));

        // A second call in the same process, a video call this time, once the calls socket is back (the call buttons show);
        // the sockets are back after each call: the friend's message comes live.
        Screens.untilShows(phone, "toolbarVideoBtn");
        // This message arrives without a reload, which shows the chat socket came back after the
        // first call.
        Accounts.message(bea, ann, "Still online?", null);
        assertTrue(Screens.untilShows(phone, "Still online?").contains("msgContentText EyesUpSocialTextView \"Still online?\""));
        String again = phone.drive("tap toolbarVideoBtn", "wait 1000", "screen");
        assertTrue(again, again.contains("statusText AppCompatTextView \"Calling…\""));
        String rings2 = friend.until(phone, "calls");
        assertTrue(rings2, rings2.contains("\"isVideo\":true"));
        // The friend answers, this phone hangs up; the sockets are back again.
        friend.say("attemptAnswer", new JSONObject().put("conversationId", conversationId));
        // Reuses the first call's conversationId and offer, since both calls are in the same chat.
        friend.say("offer", offer);
        friend.until(phone, "answer");
        friend.say("startCall", new JSONObject().put("timestamp", String.valueOf(System.currentTimeMillis())));
        Screens.untilShows(phone, "Ongoing call", "tap dismissText");
        Screens.until(phone, "MainActivity", "tap callerEndBtn");
        Accounts.message(bea, ann, "Hung up?", null);
        // The preview shows on the chats list after the phone itself hung up.
        assertTrue(Screens.untilShows(phone, "Hung up?").contains("previewText EmojiAppCompatTextView \"Hung up?\""));
    }
}
