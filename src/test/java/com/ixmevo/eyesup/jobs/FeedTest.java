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
public class FeedTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** A friend's posts show on the Board; Discover shows the public photo posts in its grid, also sorted newest first. */
    @Test
    public void readsTheBoardAndTheDiscoverGrid() throws Exception {
        JSONObject reader = Accounts.signUp("feedreader", "+15550121101", "secret21");
        JSONObject friend = Accounts.signUp("feedfriend", "+15550121102", "secret21");
        Accounts.befriend(reader, friend);
        Accounts.post(friend, "Morning from the lake", false);
        Accounts.post(friend, "Lake photo", true);
        DeviceStandIn phone = Screens.logIn("feedreader", "secret21");
        String board = Screens.untilShows(phone, "\"Morning from the lake\"");
        assertTrue(board, board.contains("\"Morning from the lake\"") && board.contains("\"Lake photo\""));
        String discover = Screens.untilShows(phone, "firstPostImage", "tap \"Discover\"");
        assertTrue(discover, discover.contains("firstPostImage"));
        String newest = Screens.untilShows(phone, "sortingLbl AppCompatTextView \"Newest\"", "tap sortingLbl", "item menuListRecycler 1");
        assertTrue(newest, newest.contains("firstPostImage"));
    }
}
