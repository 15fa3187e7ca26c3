package com.ixmevo.eyesup.jobs;

import com.ixmevo.eyesup.device.ServerStandIn;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.json.JSONObject;

/** Test helper: makes a user through the server's API (as the sign-up screens would) and reads SMS codes. */
final class Accounts {
    private Accounts() {}

    /** Signs up and returns the new user's id. */
    static String signUp(String username, String phone, String password) throws Exception {
        call("api/v1/auth/verification/send", "application/x-www-form-urlencoded", "phone=" + enc(phone) + "&type=0");
        call("api/v1/auth/verification/check", "application/x-www-form-urlencoded", "phone=" + enc(phone) + "&type=0&code=" + code(phone));
        return new JSONObject(call("api/v1/auth/signup", "application/json", new JSONObject().put("firstName", username).put("lastName", "Lovelace")
                .put("username", username).put("password", password).put("gender", 1).put("phone", phone).toString())).getJSONObject("data").getJSONObject("user").getString("_id");
    }

    /** The last SMS code the server sent to this phone. */
    static String code(String phone) throws Exception {
        return new JSONObject(call("debug/codes?phone=" + enc(phone), null, null)).getString("code");
    }

    /** Ends the session of this access token on the server, as if it had expired. */
    static void endSession(String token) throws Exception {
        call("api/v1/auth/logout", "application/json", "{}", token);
    }

    private static String call(String path, String type, String body) throws Exception {
        return call(path, type, body, null);
    }

    private static String call(String path, String type, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStandIn.url() + path).openConnection();
        if (token != null) c.setRequestProperty("Authorization", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        if (c.getResponseCode() != 200) throw new IllegalStateException(path + " -> " + c.getResponseCode());
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
