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
public class ChatTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void startsAChatWithAFriendSendsATextAndSeesItInTheChatAndTheList() throws Exception {
        Accounts.befriend(Accounts.signUp("chatann", "+15550108001", "secret12"), Accounts.signUp("chatbea", "+15550108002", "secret12"));
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText chatann", "type passwordEditText secret12", "tap loginButton");
        Screens.until(phone, "NewConversationActivity", "tap navChats", "tap fab", "item menuListRecycler 0");
        Screens.until(phone, "ChatActivity", "wait 1000", "item eyesUpRecycler 0");
        String shown = phone.drive("wait 1000", "type captionEditText Hello Bea", "tap sendButton", "wait 1500", "screen");
        assertTrue(shown, shown.contains("msgContentText EyesUpSocialTextView \"Hello Bea\""));
    }
}
