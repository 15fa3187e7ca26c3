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
public class ReportTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void aUserReportsAnotherUserWithTheServersOptionsAndReportsAProblem() throws Exception {
        String other = Accounts.signUp("reportother", "+15550170131", "secret12").getJSONObject("user").getString("_id");
        Accounts.signUp("reportme", "+15550170132", "secret12");
        DeviceStandIn phone = Screens.logIn("reportme", "secret12");

        Screens.until(phone, "ContactActivity", "start .screens.activities.ContactActivity USERID=" + other, "wait 1000");
        // Menu item 1 on the profile opens the report screen, which must list "Fake profile" as an
        // option.
        String shown = Screens.until(phone, "ReportActivity", "tap toolbarRightButton", "wait 500", "item menuListRecycler 1");
        assertTrue(shown, shown.contains("optionText AppCompatTextView \"Fake profile\""));
        // Option 1 is chosen and the right toolbar button sends it. Success returns to the
        // profile.
        shown = Screens.until(phone, "ContactActivity", "item recycler 1", "tap toolbarRightTextButton");
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("ContactActivity"));
        // With the server down, the report fails as not sent, not as already reported, and the form stays.
        Screens.untilShows(phone, "\"Fake profile\"", "tap positiveButton", "tap toolbarRightButton", "wait 500", "item menuListRecycler 1");
        ServerStandIn.restart(true);
        shown = phone.drive("item recycler 2", "tap toolbarRightTextButton", "wait 3000", "screen");
        // restart(false) comes straight after the drive, before any assertion, so a failing
        // assertion cannot leave the server in the state restart(true) set.
        ServerStandIn.restart(false);
        assertTrue(shown, shown.contains("toast: Couldn't send your report. Please try again.") && shown.substring(shown.lastIndexOf("activity: ")).contains("ReportActivity"));
        Screens.until(phone, "ContactActivity", "back");

        Screens.until(phone, "MainActivity", "back");
        Screens.tab(phone, "navSettings");
        // The report row in settings opens the problem report form.
        Screens.until(phone, "ReportProblemActivity", "tap reportLayout");
        // Sending the problem text returns to the main screen, where a dialog confirms it.
        shown = Screens.until(phone, "MainActivity", "type reportEditText The feed does not refresh.", "tap toolbarRightTextButton", "wait 1000");
        assertTrue(shown, shown.contains("dialogMessageText AppCompatTextView \"Thanks, your report has been sent.\""));
    }
}
