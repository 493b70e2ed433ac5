/*
 * Shared holder for the last network reported available and the one registered callback;
 * clearNetwork unregisters that callback, if any, and drops both.
 */
package app.service

import app.util.AppContextHolder
import android.net.ConnectivityManager
import android.net.Network

object NetworkTracker {
    var network: Network? = null

    internal var callback: ConnectivityManager.NetworkCallback? = null

    fun clearNetwork() {
        callback?.let { AppContextHolder.connectivityManager.unregisterNetworkCallback(it) }
        callback = null
        network = null
    }
}
