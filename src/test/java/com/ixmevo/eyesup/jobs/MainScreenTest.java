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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
        signUp("mainscreen", "+15550107001", "secret12");
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        String shown = Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText mainscreen", "type passwordEditText secret12", "tap loginButton");
        assertTrue(shown, shown.contains("activity: com.ixmevo.eyesup.screens.activities.MainActivity"));

        String[] tabs = {"navDashboard", "navChats", "navContacts", "navSettings"};
        Class<?>[] pages = {DashboardFragment.class, ChatTabsFragment.class, DashboardTabsFragment.class, SettingsFragment.class};
        String[] content = {"\"Discover\"", "\"Greetings\"", "\"Suggested\"", "userTextName AppCompatTextView \"mainscreen Tester\""};
        for (int i = 0; i < tabs.length; i++) {
            shown = phone.drive("tap " + tabs[i], "wait 500", "screen");
            assertTrue(shown, shown.contains(tabs[i] + " BottomNavigationItemView selected"));
            assertTrue(shown, shown.contains(content[i]));
            ViewPager pager = null;
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                if (a instanceof MainActivity) pager = a.findViewById(R.id.mainViewPager);
            }
            assertEquals(pages[i], ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getClass());
        }
    }

    /** A user made through the server's API, as the sign-up screens would: code sent, code checked, account made. */
    private static void signUp(String username, String phone, String password) throws Exception {
        post("auth/verification/send", "phone=" + URLEncoder.encode(phone, "UTF-8") + "&type=0");
        String code = get("debug/codes?phone=" + URLEncoder.encode(phone, "UTF-8")).replaceAll(".*\"code\":\"(\\d+)\".*", "$1");
        post("auth/verification/check", "phone=" + URLEncoder.encode(phone, "UTF-8") + "&type=0&code=" + code);
        post("auth/signup", "phone=" + URLEncoder.encode(phone, "UTF-8") + "&password=" + password
                + "&firstName=" + username + "&lastName=Tester&username=" + username);
    }

    private static void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStandIn.url() + "api/v1/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(path, 200, c.getResponseCode());
    }

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStandIn.url() + path).openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
