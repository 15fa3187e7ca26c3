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

    /** Returns the server's device record: accessToken, user._id. */
    static JSONObject signUp(String username, String phone, String password) throws Exception {
        call("api/v1/auth/verification/send", "application/x-www-form-urlencoded", "phone=" + enc(phone) + "&type=0");
        call("api/v1/auth/verification/check", "application/x-www-form-urlencoded", "phone=" + enc(phone) + "&type=0&code=" + code(phone));
        return new JSONObject(call("api/v1/auth/signup", "application/json", new JSONObject().put("firstName", username).put("lastName", "Lovelace")
                .put("username", username).put("password", password).put("gender", 1).put("phone", phone).toString())).getJSONObject("data");
    }

    /** The two users follow each other, which makes them friends. */
    static void befriend(JSONObject a, JSONObject b) throws Exception {
        call("api/v1/me/follow", "application/json", "{\"userId\":\"" + b.getJSONObject("user").getString("_id") + "\"}", a.getString("accessToken"));
        call("api/v1/me/follow", "application/json", "{\"userId\":\"" + a.getJSONObject("user").getString("_id") + "\"}", b.getString("accessToken"));
    }

    /** The first user makes a group with the others and says hello in it (friends join, the others are invited); returns the group's id. */
    static String group(JSONObject from, String name, JSONObject... with) throws Exception {
        org.json.JSONArray ids = new org.json.JSONArray();
        for (JSONObject user : with) ids.put(user.getJSONObject("user").getString("_id"));
        String group = new JSONObject(call("api/v1/me/conversations", "application/json", new JSONObject().put("type", 1).put("groupName", name)
                .put("participants", ids).toString(), from.getString("accessToken"))).getJSONObject("data").getString("_id");
        call("api/v1/conversations/" + group + "/new_message", "application/json", new JSONObject().put("type", 0).put("text", "Hello")
                .put("localId", "g" + System.nanoTime()).toString(), from.getString("accessToken"));
        return group;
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

    /** One user follows another (the server notifies and pushes to the followed one). */
    static void follow(JSONObject who, JSONObject whom) throws Exception {
        call("api/v1/me/follow", "application/json", "{\"userId\":\"" + whom.getJSONObject("user").getString("_id") + "\"}", who.getString("accessToken"));
    }

    /** Opens a 1:1 conversation from one user to another and sends a text in it. */
    static void message(JSONObject from, JSONObject to, String text) throws Exception {
        String conv = new JSONObject(call("api/v1/me/conversations", "application/json", "{\"type\":0,\"participants\":[\""
                + to.getJSONObject("user").getString("_id") + "\"]}", from.getString("accessToken"))).getJSONObject("data").getString("_id");
        call("api/v1/conversations/" + conv + "/new_message", "application/json", new JSONObject().put("type", 0).put("text", text).toString(), from.getString("accessToken"));
    }

    /** The pushes the server has queued for a push token (and not yet delivered). */
    static org.json.JSONArray pushes(String token) throws Exception {
        return new org.json.JSONArray(call("debug/pushes?token=" + enc(token), null, null));
    }

    /** A public text post by this user. */
    static void post(JSONObject who, String text) throws Exception {
        call("api/v1/posts", "application/json", new JSONObject().put("type", 0).put("isPublic", true).put("text", text).toString(), who.getString("accessToken"));
    }
}
