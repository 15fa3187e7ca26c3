package com.ixmevo.eyesup.jobs;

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
public class ChatTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void startsAChatWithAFriendSendsCopiesAndDeletesATextSeesTheReplyAndTypingAndTheChatInTheList() throws Exception {
        JSONObject me = Accounts.signUp("chatann", "+15550108001", "secret12"), friend = Accounts.signUp("chatbea", "+15550108002", "secret12");
        Accounts.befriend(me, friend);
        DeviceStandIn phone = Screens.logIn("chatann", "secret12");
        Screens.openNewChat(phone, "chatb");
        // Ending the step list with "screen" is what makes drive return the text that the asserts
        // search.
        String shown = phone.drive("wait 1000", "type captionEditText Hello Bea", "tap sendButton", "wait 1500", "screen");
        assertTrue(shown, shown.contains("msgContentText EyesUpSocialTextView \"Hello Bea\""));
        shown = Screens.until(phone, "MainActivity", "back", "wait 1500");
        // On the list, the chat preview puts "You: " before the user's own last message.
        assertTrue(shown, shown.contains("previewText EmojiAppCompatTextView \"You: Hello Bea\""));

        Screens.until(phone, "ChatActivity", "tap container", "wait 2500");
        // Item 0 of the long-press menu is the copy entry, as the toast check shows, and item 1
        // below is the delete entry.
        shown = phone.drive("longtap msgContentText", "wait 500", "item menuListRecycler 0", "wait 500", "screen");
        assertTrue(shown, shown.contains("toast: Message copied"));
        shown = phone.drive("longtap msgContentText", "wait 500", "item menuListRecycler 1", "wait 500", "tap positiveButton", "wait 1500", "screen");
        // Only the text from the last "activity: " marker on is checked, so the assertion sees the
        // screen after the delete.
        shown = shown.substring(shown.lastIndexOf("activity: "));
        assertTrue(shown, shown.contains("msgContentText EyesUpSocialTextView \"This message was deleted\""));

        // Accounts.message returns the chat id, and the typing call needs it.
        String chat = Accounts.message(friend, me, "Hi Ann", null);
        Accounts.typing(friend, chat);
        shown = phone.drive("wait 500", "screen");
        assertTrue(shown, shown.contains("msgContentText EyesUpSocialTextView \"Hi Ann\""));
        assertTrue(shown, shown.contains("typingContainer"));
        Accounts.message(friend, me, "Call me on +1 555 010 8109", null);
        // Each tap on the number opens its menu, and items 0, 1 and 2 are chosen in turn. Together
        // they must yield the Save entry, the copied toast, a DIAL intent for the number and a
        // contact INSERT intent, and "back" leaves each outside screen.
        shown = phone.drive("wait 1000", "tap \"+1 555 010 8109\"", "screen", "item menuListRecycler 0", "tap \"+1 555 010 8109\"", "item menuListRecycler 1", "screen", "back",
                "tap \"+1 555 010 8109\"", "item menuListRecycler 2", "screen", "back");
        assertTrue(shown, shown.contains("itemText AppCompatTextView \"Save\"") && shown.contains("toast: Message copied")
                && shown.contains("system: android.intent.action.DIAL tel:+1 555 010 8109") && shown.contains("system: android.intent.action.INSERT vnd.android.cursor.dir/raw_contact"));

        // A voice note: the first press asks for the microphone, the next one records for 2.5 s.
        shown = phone.drive("hold audioBtn 300", "allow", "hold audioBtn 2500", "wait 2000", "screen");
        // Only the prefix "00:0" is checked, so any shown length from 00:00 to 00:09 passes.
        assertTrue(shown, shown.contains("audioDuration AppCompatTextView \"00:0"));
        // Index 0 is the friend's only conversation. A last message of type 1 with an .m4a
        // attachment is what the test accepts as the voice note.
        JSONObject note = new JSONObject(Accounts.get(friend, "api/v1/me/conversations")).getJSONArray("data").getJSONObject(0).getJSONObject("lastMessage");
        assertTrue(note.toString(), note.getInt("type") == 1 && note.getString("attachmentUrl").endsWith(".m4a"));
    }

    /** Job 36: texts sent while the server is away show failed; once it is back one is resent from its retry icon and reaches the friend, the other is deleted. */
    @Test
    public void textsSentWhileTheServerIsAwayShowFailedOneIsResentOnceItIsBackTheOtherDeleted() throws Exception {
        JSONObject me = Accounts.signUp("queueann", "+15550108011", "secret12"), friend = Accounts.signUp("queuebea", "+15550108012", "secret12");
        Accounts.befriend(me, friend);
        DeviceStandIn phone = Screens.logIn("queueann", "secret12");
        Screens.openNewChat(phone, "queueb");
        // From here the test expects sends to fail, because the next step waits for a "Send
        // failed" label.
        ServerStandIn.restart(true);
        Screens.untilShows(phone, "\"Send failed\"", "wait 1000", "type captionEditText Sent while away", "tap sendButton");
        String shown = phone.drive("wait 1000", "type captionEditText Drop me", "tap sendButton", "wait 1500", "screen");
        // Splitting on the label with limit -1 gives one more piece than there are matches, and
        // keeps trailing empty pieces. So length 3 means exactly two failed labels, even when one
        // ends the text.
        assertTrue(shown, shown.split("\"Send failed\"", -1).length == 3);

        ServerStandIn.restart(false);
        // Row 1 of the message list is retried, and the API check below shows it is the "Sent
        // while away" text.
        shown = phone.drive("wait 3000", "item eyesUpRecycler 1 messageRetry", "wait 5000", "screen");
        // A length of 2 means one failed label is left, the one on "Drop me".
        assertTrue(shown, shown.split("\"Send failed\"", -1).length == 2);
        JSONObject last = new JSONObject(Accounts.get(friend, "api/v1/me/conversations")).getJSONArray("data").getJSONObject(0).getJSONObject("lastMessage");
        assertTrue(last.toString(), last.getString("text").equals("Sent while away"));
        shown = phone.drive("longtap \"Drop me\"", "wait 500", "item menuListRecycler 1", "wait 500", "tap positiveButton", "wait 1500", "screen");
        shown = shown.substring(shown.lastIndexOf("activity: "));
        // The last screen must keep the resent text and have no trace of the deleted one or of any
        // failure label.
        assertTrue(shown, shown.contains("\"Sent while away\"") && !shown.contains("Drop me") && !shown.contains("Send failed"));
    }
}
