/*
 * Loads the native library once when the class is first used, then fills each public static string
 * field by taking Base64 text from a native getter and decoding it as UTF-8. Other code reads the
 * fields directly, and any such read first runs this initializer, so the fields are already set
 * when read.
 */
package com.ixmevo.eyesup;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class EyesUpBuild {

    /**
     * Set only by the static initializer below; a field stays null if an exception stops the
     * initializer before its assignment.
     */
    public static String BASE_URL;
    public static String STUN_SERVER;
    public static String TURN_SERVER;
    public static String TURN_SERVER_USER;
    public static String TURN_SERVER_PASSWORD;
    public static String APP_ID;
    public static String S3_BASE_URL;
    public static String ROUTER_TOKEN;
    public static String ROUTER_ENDPOINT;

    static {
        // Must run before the first native getter, or those calls fail with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");

        // Fields are assigned in order, so an exception skips the rest. A malformed Base64 value
        // throws IllegalArgumentException, which this catch does not handle, so class
        // initialization fails.
        try {
            BASE_URL = new String(Base64.decode( getReleaseBaseUrl(), Base64.DEFAULT), "UTF-8");
            STUN_SERVER = new String(Base64.decode(getReleaseStunServer(), Base64.DEFAULT), "UTF-8");
            TURN_SERVER = new String(Base64.decode(getReleaseTurnServer(), Base64.DEFAULT), "UTF-8");
            TURN_SERVER_USER = new String(Base64.decode(getServerUser(), Base64.DEFAULT), "UTF-8");
            TURN_SERVER_PASSWORD =new String(Base64.decode(getServerPassword(), Base64.DEFAULT), "UTF-8");
            APP_ID = new String(Base64.decode(getReleaseAppId(), Base64.DEFAULT), "UTF-8");
            S3_BASE_URL = new String(Base64.decode(getS3BaseUrl(), Base64.DEFAULT), "UTF-8");
            ROUTER_TOKEN = new String(Base64.decode(getRouterToken(), Base64.DEFAULT), "UTF-8");
            ROUTER_ENDPOINT = new String(Base64.decode(getRouterEndpoint(), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Implemented in native-lib; each getter returns Base64 text that the initializer decodes.
     */
    private static native String getReleaseBaseUrl();
    private static native String getReleaseStunServer();
    private static native String getReleaseTurnServer();
    private static native String getServerUser();
    private static native String getServerPassword();
    private static native String getReleaseAppId();
    private static native String getS3BaseUrl();
    private static native String getRouterToken();
    private static native String getRouterEndpoint();

}
