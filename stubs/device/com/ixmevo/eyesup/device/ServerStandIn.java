// Starts the backend stand-in (stubs/server, Node.js) for the device stand-in and the tests, or uses
// the one named by the setting EYESUP_SERVER / -Deyesup.server. The app reaches it through the
// native-lib stand-in, which reads the same system property.
package com.ixmevo.eyesup.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerStandIn {
    private static String url;

    private ServerStandIn() {}

    /** The server's URL (ending in '/'), starting the stand-in once per process if none is named. */
    public static synchronized String url() {
        if (url != null) return url;
        String given = System.getProperty("eyesup.server", System.getenv("EYESUP_SERVER"));
        if (given != null && !given.isEmpty()) {
            url = given.endsWith("/") ? given : given + "/";
        } else {
            url = start();
        }
        System.setProperty("eyesup.server", url);
        return url;
    }

    private static String start() {
        try {
            File dir = new File(System.getProperty("eyesup.serverDir", "stubs/server"));
            ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(dir).redirectErrorStream(true);
            builder.environment().put("PORT", "0");
            builder.environment().put("HOST", "127.0.0.1");
            Process process = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            CompletableFuture<String> port = new CompletableFuture<>();
            Thread reader = new Thread(() -> {
                Pattern listening = Pattern.compile("listening on port (\\d+)");
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        Matcher m = listening.matcher(line);
                        if (m.find()) port.complete(m.group(1));
                        else if (line.contains("SMS") || Boolean.getBoolean("eyesup.serverLog")) System.err.println("[server] " + line);
                    }
                } catch (Exception ignored) {
                }
                port.completeExceptionally(new IllegalStateException("the server stand-in stopped"));
            }, "server-stand-in-log");
            reader.setDaemon(true);
            reader.start();
            return "http://127.0.0.1:" + port.get(20, TimeUnit.SECONDS) + "/";
        } catch (Exception e) {
            throw new IllegalStateException("cannot start stubs/server (run npm ci there)", e);
        }
    }
}
