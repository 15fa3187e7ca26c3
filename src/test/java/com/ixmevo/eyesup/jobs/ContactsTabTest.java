package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import com.ixmevo.eyesup.screens.activities.MainActivity;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsTabTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void theSuggestedTabOffersAFriendOfAFriendWhomTheUserFollowsAtOnce() throws Exception {
        JSONObject me = Accounts.signUp("tabme", "+15550160601", "secret12");
        JSONObject pal = Accounts.signUp("tabpal", "+15550160602", "secret12");
        Accounts.befriend(me, pal);
        JSONObject palpal = Accounts.signUp("tabpalpal", "+15550160603", "secret12");
        Accounts.befriend(pal, palpal);
        DeviceStandIn phone = new DeviceStandIn();
        Screens.until(phone, "LoginActivity");
        String shown = Screens.until(phone, "MainActivity", "tap loginBtn",
                "type emailEditText tabme", "type passwordEditText secret12", "tap loginButton");
        if (shown.contains("system: ")) phone.drive("back"); // the main screen's permission request

        shown = Screens.tab(phone, "navContacts");
        if (shown.contains("system: ")) phone.drive("back"); // the contacts tab asks for location
        suggestedTab().select(); // a person swipes or taps the tab header
        shown = phone.drive("wait 2000", "screen");
        assertTrue(shown, shown.contains("nameText AppCompatTextView \"tabpalpal Lovelace\""));
        assertTrue(shown, shown.contains("mutualText AppCompatTextView \"Followed by tabpal Lovelace\""));

        phone.drive("tap followText", "wait 1000"); // the only list with rows is the suggested one
        shown = Screens.until(phone, "ContactActivity", "start .screens.activities.ContactActivity USERID="
                + palpal.getJSONObject("user").getString("_id"), "wait 1000");
        assertTrue(shown, shown.contains("followingButton AppCompatButton \"Following\""));
    }

    private static TabLayout suggestedTab(View v) {
        if (v instanceof TabLayout && ((TabLayout) v).getTabCount() == 3) return (TabLayout) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TabLayout found = suggestedTab(((ViewGroup) v).getChildAt(i));
                if (found != null && String.valueOf(found.getTabAt(2).getText()).equals("Suggested")) return found;
            }
        }
        return null;
    }

    private static TabLayout.Tab suggestedTab() {
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof MainActivity) return suggestedTab(a.getWindow().getDecorView()).getTabAt(2);
        }
        throw new IllegalStateException("no main screen");
    }
}
