/*
 * Answers connectivity questions through ConnectivityManager: whether any active network is up,
 * what kind it is as a numeric code, and a label for the connected transport. Each method fetches
 * the system service again on every call, so no result is cached between calls.
 */
package com.ixmevo.eyesup.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isOnline = false;

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) and true
     * while it is connected or still connecting.
     */
    public static boolean hasNetworkConnection(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Uses only the active network. The codes are 1 for Wi-Fi and 2 for mobile, and 3 covers both
     * no active network and any other type, so 3 does not by itself mean offline.
     */
    public static int getNetworkType(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 2;
            }
        }
        return 3;
    }

    /**
     * Unlike getNetworkType, this checks each transport on its own rather than the active one.
     * Wi-Fi is tested first, so with both up it returns "wifi". Any connected mobile network is
     * labelled "lte" whatever its generation.
     */
    public static String getNetworkName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
            return "wifi";
        } else if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
            return "lte";
        }
        return "No Connection";
    }
}
