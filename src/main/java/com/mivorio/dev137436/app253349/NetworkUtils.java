/*
 * Two static network checks. One probes a URL with an HTTP HEAD request. The other asks the system
 * connectivity service whether an active network is connected. Both block only as long as their
 * own calls do, and both return a plain boolean; the two public flags are shared state that
 * callers set and read.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtils {

    /** Whether hasNetworkStatePermission has been checked; callers check it once per process. */
    public static boolean permissionChecked;
    /** Whether the app holds ACCESS_NETWORK_STATE. */
    public static boolean hasNetworkStatePermission;

    private NetworkUtils() {
    }

    /**
     * True when the host answers an HTTP request within three seconds, whatever the reply.
     */
    public static boolean isHostReachable(String url) {
        // A malformed URL throws MalformedURLException, which is an IOException, so it also ends
        // in false.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each wait up to 3 s, so one call can block for about 6 s and
            // belongs off the main thread.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("HEAD");
            try {
                // Any status counts as reachable, 404 and 500 included; only the failure to get
                // any reply throws.
                connection.getResponseCode();
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo needs ACCESS_NETWORK_STATE. A missing manager or no active network
        // gives false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
