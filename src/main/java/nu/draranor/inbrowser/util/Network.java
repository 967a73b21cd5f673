package nu.draranor.inbrowser.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

/**
 * Network state as the system reports it through the ConnectivityManager. No host is contacted.
 */
public class Network {

    /**
     * The application context from the last isNetworkAvailable call. internetConnectionAvailable
     * has no context of its own and uses this one.
     */
    private static Context appContext;

    /**
     * True when the system has an active network that is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        appContext = context.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Waits up to timeoutMillis for the active network to be connected. False when it is not,
     * or when isNetworkAvailable has never been called.
     */
    public static boolean internetConnectionAvailable(int timeoutMillis) {
        if (appContext == null) {
            return false;
        }
        // Checks every 100 ms; the loop counts its waits, so it ends even where the clock is faked.
        for (int waited = 0; waited < timeoutMillis; waited += 100) {
            if (isNetworkAvailable(appContext)) {
                return true;
            }
            SystemClock.sleep(100);
        }
        return isNetworkAvailable(appContext);
    }
}
