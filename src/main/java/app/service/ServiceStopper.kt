/*
 * Shuts down a running BoxService: closes and drops its descriptor, closes and releases its
 * server, and clears the tracked network. It then broadcasts a Stopped status to this app's own
 * package and runs StatusBroadcaster on the main thread.
 */
package app.service

import app.constant.ServiceStatus
import app.util.AppContextHolder
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ServiceStopper(private val service: BoxService) {

    suspend fun CoroutineScope.run() {
        service.descriptor?.let {
            it.close()
            service.descriptor = null
        }

        // A failure in closeService is only logged, so the network is still cleared and the server
        // is still closed and dropped below.
        runCatching {
            service.server?.closeService()
        }.onFailure {
            Log.e("BoxService", "service: error when closing", it)
        }

        NetworkTracker.clearNetwork()
        service.server?.close()
        service.server = null

        AppContextHolder.context.sendBroadcast(
            Intent("com.tecclub.flutter_singbox.BROADCAST_STATUS_CHANGED").apply {
                setPackage(AppContextHolder.context.packageName)
                putExtra("status", ServiceStatus.Stopped.ordinal)
            }
        )
        withContext(Dispatchers.Main, block = StatusBroadcaster(service))
    }
}
