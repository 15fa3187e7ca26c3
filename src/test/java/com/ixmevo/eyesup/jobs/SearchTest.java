/*
 * Checks search. The query "sandbar" must find a person, their chat message, the conversation and
 * a hashtag. The query is kept as a recent search until the history is cleared, and a hashtag
 * query opens the hashtag's posts. A second account provides the data through the server API
 * before login: a message to the user and a post with a hashtag. Every result is checked in the
 * screen dump by view id, view class and text.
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
public class SearchTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    /** Job 14: people, conversations, chat messages and hashtags are found; the query is kept as a recent search until history is cleared. */
    @Test
    public void findsAPersonAMessageAndAHashtagAndKeepsTheRecentSearch() throws Exception {
        JSONObject me = Accounts.signUp("searchme", "+15550150131", "secret12");
        JSONObject sam = Accounts.signUp("sandbarsam", "+15550150132", "secret12");
        // The message and the post both contain "sandbar", so a single query matches a person, a
        // message, a conversation and a hashtag.
        Accounts.message(sam, me, "see you at the sandbar", null);
        Accounts.post(sam, "Low tide #sandbarlife", true);
        DeviceStandIn phone = Screens.logIn("searchme", "secret12");

        Screens.until(phone, "SearchActivity", "tap searchButton");
        String shown = phone.drive("type searchView sandbar", "wait 1500", "screen");
        assertTrue(shown, shown.contains("nameText EmojiAppCompatTextView \"sandbarsam Lovelace\""));
        // "See more" opens the full results with the People tab selected. The other checks expect
        // hashtag, message and conversation rows in the same dump.
        shown = phone.drive("tap seeMore", "wait 1500", "screen");
        assertTrue(shown, shown.contains("AppCompatTextView \"People\" selected"));
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"sandbarsam Lovelace\""));
        assertTrue(shown, shown.contains("nameText EmojiAppCompatTextView \"#sandbarlife\""));
        assertTrue(shown, shown.contains("previewText EmojiAppCompatTextView \"see you at the sandbar\""));
        assertTrue(shown, shown.contains("listTitleText EmojiAppCompatTextView \"Conversations\"")); // the chat with sandbarsam, by name
        // While a query is active, no "Suggested" section may be shown.
        assertFalse(shown, shown.contains("\"Suggested\""));

        // Clearing the search box brings back the Recents list, which now holds the query just
        // made.
        shown = phone.drive("tap clearSearch", "wait 1000", "screen");
        assertTrue(shown, shown.contains("searchTitleText AppCompatTextView \"Recents\""));
        assertTrue(shown, shown.contains("nameText EmojiAppCompatTextView \"sandbar\""));
        // Clearing the history needs the confirm button, and back then leaves search for the main
        // screen.
        Screens.until(phone, "MainActivity", "tap clearHistoryText", "tap positiveButton", "back");
        shown = Screens.until(phone, "SearchActivity", "tap searchButton", "wait 1500");
        assertTrue(shown, shown.contains("noRecentSearchText AppCompatTextView \"No recent searches\"") && !shown.contains("\"sandbar\"")); // cleared recents stay cleared

        // A query that starts with "#" must match the hashtag by its prefix.
        shown = phone.drive("type searchView #sandbar", "wait 1500", "screen");
        assertTrue(shown, shown.contains("nameText EmojiAppCompatTextView \"#sandbarlife\""));
        // Opening the first hashtag result shows the hashtag's posts, in both the grid tab and the
        // list tab.
        shown = Screens.until(phone, "HashtagPostsActivity", "item eyesUpRecycler 0", "wait 2000");
        assertTrue(shown, shown.contains("titleText AppCompatTextView \"#sandbarlife\""));
        assertTrue(shown, shown.contains("firstCardView CardView")); // the grid tab
        assertTrue(shown, shown.contains("captionText EyesUpSocialTextView \"Low tide #sandbarlife\"")); // the list tab
    }
}
