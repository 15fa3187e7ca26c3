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
        follow(a, b);
        follow(b, a);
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

    /** The user's email, as the profile screen would set it. */
    static void email(JSONObject user, String email) throws Exception {
        call("api/v1/me", "application/json", new JSONObject().put("email", email).toString(), user.getString("accessToken"));
    }

    /** The HTTP status the server answers a GET of path with this access token. */
    static int status(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStandIn.url() + path).openConnection();
        c.setRequestProperty("Authorization", token);
        return c.getResponseCode();
    }

    /** The last SMS code the server sent to this phone. */
    static String code(String phone) throws Exception {
        return new JSONObject(call("debug/codes?phone=" + enc(phone), null, null)).getString("code");
    }

    /** The server wants at least this app version (older ones get a forced update); "" turns that off. */
    static void minVersion(String version) throws Exception {
        call("debug/min-version", "application/json", new JSONObject().put("version", version).toString());
    }

    /** Ends the session of this access token on the server, as if it had expired. */
    static void endSession(String token) throws Exception {
        call("api/v1/auth/logout", "application/json", "{}", token);
    }

    /** The user posts this text (and a small photo when photo is set), tagging the given users; returns the server's post. */
    static JSONObject post(JSONObject user, String text, boolean photo, JSONObject... tagged) throws Exception {
        if (!photo) {
            return new JSONObject(call("api/v1/posts", "application/json", new JSONObject().put("text", text).toString(),
                    user.getString("accessToken"))).getJSONObject("data");
        }
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (JSONObject t : tagged) body.write(("--b\r\nContent-Disposition: form-data; name=\"taggedUserIds\"\r\n\r\n"
                + t.getJSONObject("user").getString("_id") + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--b\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n" + text + "\r\n--b\r\nContent-Disposition: form-data;"
                + " name=\"images\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/prompt.png")));
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        return new JSONObject(call("api/v1/posts", "multipart/form-data; boundary=b", body.toByteArray(), user.getString("accessToken"))).getJSONObject("data");
    }

    /** The user posts this text with a video (an MP4 file) and its thumbnail; returns the server's post. */
    static JSONObject video(JSONObject user, String text, String path) throws Exception {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--b\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n" + text + "\r\n--b\r\nContent-Disposition: form-data;"
                + " name=\"video\"; filename=\"v.mp4\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)));
        body.write(("\r\n--b\r\nContent-Disposition: form-data; name=\"videoThumbnail\"; filename=\"t.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/prompt.png")));
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        return new JSONObject(call("api/v1/posts", "multipart/form-data; boundary=b", body.toByteArray(), user.getString("accessToken"))).getJSONObject("data");
    }

    /** The first user starts the single chat with the second and sends one message (a text, or a photo when url is set); returns the chat's id. */
    static String message(JSONObject from, JSONObject to, String text, String url) throws Exception {
        String conversation = new JSONObject(call("api/v1/me/conversations", "application/json", new JSONObject().put("type", 0)
                .put("participants", new org.json.JSONArray().put(to.getJSONObject("user").getString("_id"))).toString(), from.getString("accessToken")))
                .getJSONObject("data").getString("_id");
        call("api/v1/conversations/" + conversation + "/new_message", "application/json", new JSONObject().put("type", url == null ? 0 : 2)
                .put("text", text).put("attachmentUrl", url).put("localId", "l" + System.nanoTime()).toString(), from.getString("accessToken"));
        return conversation;
    }

    /** The user's other phone says on the /conversations socket that they are typing in the chat. */
    static void typing(JSONObject user, String conversation) throws Exception {
        String token = user.getString("accessToken");
        io.socket.client.IO.Options options = new io.socket.client.IO.Options();
        options.forceNew = true;
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient(); // not the app's default client, which sends the app user's token
        options.callFactory = client;
        options.webSocketFactory = client;
        io.socket.client.Socket socket = io.socket.client.IO.socket(ServerStandIn.url() + "conversations", options);
        socket.io().on(io.socket.client.Manager.EVENT_TRANSPORT, t -> ((io.socket.engineio.client.Transport) t[0]).on(io.socket.engineio.client.Transport.EVENT_REQUEST_HEADERS,
                h -> ((java.util.Map<String, java.util.List<String>>) h[0]).put("Authorization", java.util.Collections.singletonList(token))));
        java.util.concurrent.CountDownLatch connected = new java.util.concurrent.CountDownLatch(1);
        socket.on(io.socket.client.Socket.EVENT_CONNECT, x -> connected.countDown());
        socket.connect();
        connected.await(10, java.util.concurrent.TimeUnit.SECONDS);
        socket.emit("typing", new JSONObject().put("conversationId", conversation).put("isTyping", true));
        Thread.sleep(500);
        socket.close();
    }

    /** The user calls the server's API with this JSON body (a comment, a reply, a deletion); returns the answer's data. */
    static Object api(JSONObject user, String path, JSONObject body) throws Exception {
        return new JSONObject(call(path, "application/json", body.toString(), user.getString("accessToken"))).get("data");
    }

    private static String call(String path, String type, String body) throws Exception {
        return call(path, type, body, null);
    }

    private static String call(String path, String type, String body, String token) throws Exception {
        return call(path, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8), token);
    }

    private static String call(String path, String type, byte[] body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStandIn.url() + path).openConnection();
        if (token != null) c.setRequestProperty("Authorization", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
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

    /** The user's other phone connects to the /friends socket: they are online until it is closed. */
    static io.socket.client.Socket online(JSONObject user) throws Exception {
        String token = user.getString("accessToken");
        io.socket.client.IO.Options options = new io.socket.client.IO.Options();
        options.forceNew = true;
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        options.callFactory = client;
        options.webSocketFactory = client;
        io.socket.client.Socket socket = io.socket.client.IO.socket(ServerStandIn.url() + "friends", options);
        socket.io().on(io.socket.client.Manager.EVENT_TRANSPORT, t -> ((io.socket.engineio.client.Transport) t[0]).on(io.socket.engineio.client.Transport.EVENT_REQUEST_HEADERS,
                h -> ((java.util.Map<String, java.util.List<String>>) h[0]).put("Authorization", java.util.Collections.singletonList(token))));
        return socket.connect();
    }

    /** The server's answer (JSON text) to this user's GET of path. */
    static String get(JSONObject user, String path) throws Exception {
        return call(path, null, (String) null, user.getString("accessToken"));
    }

    /** The pushes the server has queued for a push token (and not yet delivered). */
    static org.json.JSONArray pushes(String token) throws Exception {
        return new org.json.JSONArray(call("debug/pushes?token=" + enc(token), null, null));
    }
}
