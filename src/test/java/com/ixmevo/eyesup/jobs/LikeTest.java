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
public class LikeTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** Liking a friend's post counts the like, and the likes list names who liked it. */
    @Test
    public void likesAPostAndListsItsLikers() throws Exception {
        JSONObject liker = Accounts.signUp("likerfan", "+15550121301", "secret21");
        JSONObject friend = Accounts.signUp("likedone", "+15550121302", "secret21");
        Accounts.befriend(liker, friend);
        Accounts.post(friend, "Like me", false);
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText likerfan", "type passwordEditText secret21", "tap loginButton");
        Screens.untilShows(phone, "\"Like me\"");
        String board = Screens.untilShows(phone, "\"1 like\"", "item eyesUpRecycler 0 like");
        assertTrue(board, board.contains("likeCB AppCompatCheckBox \"Likes\" checked"));
        String likers = Screens.untilShows(phone, "likerfan Lovelace", "item eyesUpRecycler 0 likePostText");
        assertTrue(likers, likers.contains("LikesActivity") && likers.contains("likerfan Lovelace"));
    }
}
