/*
 * Asks ConnectivityManager, through the application context, whether the active network is
 * connected.
 */
package sawt.safeer.elbolbol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is available.
 */
final class NetworkChecker
{
    /**
     * @return true when Android reports a connected network
     */
    static boolean isAvailable()
    {
        ConnectivityManager manager=(ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no manager and having no active network both count as unavailable.
        NetworkInfo info=manager!=null ? manager.getActiveNetworkInfo() : null;
        return info!=null && info.isConnected();
    }
}
