/*
 * Suspend callable that registers a default-network callback; each onAvailable records the network
 * in NetworkTracker and asks the service to reset the core's network.
 */
package app.service

import app.util.AppContextHolder
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.CoroutineScope

internal class NetworkWaiter(private val service: BoxService) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A held callback means one is already registered, so repeat calls add none until
        // NetworkTracker.clearNetwork runs.
        if (NetworkTracker.callback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                NetworkTracker.network = network
                service.reset("network")
            }
        }
        NetworkTracker.callback = callback
        AppContextHolder.connectivityManager.registerDefaultNetworkCallback(callback)
    }
}
