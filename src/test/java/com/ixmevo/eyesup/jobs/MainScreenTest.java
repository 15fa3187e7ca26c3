/*
 * Logs a fresh account in and walks the four bottom-navigation tabs in order. For each tab it
 * checks three things: the tab is marked selected, text from its page is visible, and the page
 * shown is the expected fragment class. It learns the page by finding the resumed MainActivity and
 * asking its ViewPager's adapter for the item at the current index.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import com.ixmevo.eyesup.screens.activities.MainActivity;
import com.ixmevo.eyesup.screens.chat.ChatTabsFragment;
import com.ixmevo.eyesup.screens.contactlist.DashboardTabsFragment;
import com.ixmevo.eyesup.screens.dashboard.DashboardFragment;
import com.ixmevo.eyesup.screens.dashboard.SettingsFragment;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aLoggedInUserReachesTheMainScreenAndEachTabShowsItsFragment() throws Exception {
        Accounts.signUp("mainscreen", "+15550107001", "secret12");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        String shown = Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText mainscreen", "type passwordEditText secret12", "tap loginButton");
        assertTrue(shown, shown.contains("activity: com.ixmevo.eyesup.screens.activities.MainActivity"));

        // The three arrays are parallel: entry i of tabs, pages and content describe the same tab.
        // They must keep one order, and pages and content need at least as many entries as tabs,
        // or the loop throws ArrayIndexOutOfBoundsException.
        String[] tabs = {"navDashboard", "navChats", "navContacts", "navSettings"};
        Class<?>[] pages = {DashboardFragment.class, ChatTabsFragment.class, DashboardTabsFragment.class, SettingsFragment.class};
        // The settings tab is recognised by the user's full display name rather than by a fixed
        // label.
        String[] content = {"\"Discover\"", "\"Greetings\"", "\"Suggested\"", "userTextName AppCompatTextView \"mainscreen Lovelace\""};
        for (int i = 0; i < tabs.length; i++) {
            shown = Screens.tab(phone, tabs[i]);
            assertTrue(shown, shown.contains(tabs[i] + " BottomNavigationItemView selected"));
            assertTrue(shown, shown.contains(content[i]));
            ViewPager pager = null;
            // Scans only RESUMED activities; if no MainActivity is resumed, pager stays null and
            // the getAdapter call below throws NullPointerException.
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                if (a instanceof MainActivity) pager = a.findViewById(R.id.mainViewPager);
            }
            // getItem is given the pager's current index, and only the class of the returned
            // fragment is compared.
            assertEquals(pages[i], ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getClass());
        }
    }
}
