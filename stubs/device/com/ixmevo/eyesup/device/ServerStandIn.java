// Starts the backend stand-in (stubs/server, Node.js) for the device stand-in and the tests, or uses
// the one named by the setting EYESUP_SERVER / -Deyesup.server. The app reaches it through the
// native-lib stand-in, which reads the same system property. A started stand-in can be stopped and
// started again on the same port (restart), with its data kept (stubs/device/server-restart.js).
package com.ixmevo.eyesup.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerStandIn {
    private static String url;
    private static Process process;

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
            String restart = new File("stubs/device/server-restart.js").getAbsolutePath();
            ProcessBuilder builder = new ProcessBuilder("node", "-r", restart, "server.js").directory(dir).redirectErrorStream(true);
            builder.environment().put("PORT", "0");
            builder.environment().put("HOST", "127.0.0.1");
            process = builder.start();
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

    /** Stops the started stand-in (down) or starts it again on the same port, and waits until it has. */
    public static synchronized void restart(boolean down) throws Exception {
        if (process == null) throw new IllegalStateException("only a stand-in started here can be stopped");
        java.net.URI uri = java.net.URI.create(url);
        if (answers(uri) == down) new ProcessBuilder("kill", "-USR2", Long.toString(process.pid())).start().waitFor();
        for (int i = 0; i < 100 && answers(uri) == down; i++) Thread.sleep(100);
    }

    private static boolean answers(java.net.URI uri) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
