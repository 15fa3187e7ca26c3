/*
 * Checks that an expired access token is renewed without logging the user out. The test logs in
 * and reads the device's stored token. The private expire helper then posts that token to the
 * server's debug endpoint. Restarting at ServerHealthActivity must end on MainActivity with a
 * different stored token and the same user shown in settings.
 */
package com.ixmevo.eyesup.jobs;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.device.DeviceStandIn;
import com.ixmevo.eyesup.device.ServerStandIn;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KeepSessionTest {
    @BeforeClass
    public static void server() {
        ServerStandIn.url();
    }

    @Test
    public void anExpiredAccessTokenIsRenewedAndTheUserStaysLoggedIn() throws Exception {
        Accounts.signUp("sessionme", "+15550170141", "secret12");
        DeviceStandIn phone = Screens.logIn("sessionme", "secret12");
        // The token is read before expiry so the later assertNotEquals can prove it was replaced.
        String expired = ServerRepository.INSTANCE.getCurrentDevice().getAccessToken();
        expire(expired);

        // The next start checks the server and fetches the device: the server asks for a renewal.
        String shown = Screens.until(phone, "MainActivity", "start .screens.activities.ServerHealthActivity", "wait 3000");
        assertNotEquals(expired, ServerRepository.INSTANCE.getCurrentDevice().getAccessToken());
        shown = Screens.tab(phone, "navSettings");
        assertTrue(shown, shown.contains("userTextName AppCompatTextView \"sessionme Lovelace\""));
        // lastIndexOf limits the check to the final "activity: " section of the returned text; if
        // there is none, substring(-1) throws StringIndexOutOfBoundsException.
        assertTrue(shown, shown.substring(shown.lastIndexOf("activity: ")).contains("MainActivity"));
    }

    private static void expire(String token) throws Exception {
        // The path is appended straight onto the ServerStandIn.url() result, so that result must
        // already end with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStandIn.url() + "debug/expire-token").openConnection();
        // setDoOutput(true) makes HttpURLConnection send the request as a POST carrying the form
        // body written below.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) { out.write(("token=" + token).getBytes(StandardCharsets.UTF_8)); }
        // getResponseCode sends the request and reads the reply; any status other than 200 fails
        // the test and puts the code in the message.
        if (c.getResponseCode() != 200) throw new IllegalStateException("expire-token -> " + c.getResponseCode());
    }
}
