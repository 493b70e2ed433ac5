/*
 * Android service that, on its first start command, creates and starts one TunnelCore, marks its
 * status flow Started and launches WatchdogLoop on a private IO scope. onDestroy hands the service
 * to ServiceStopper on that same scope. Its public fields are mutable state that those helpers and
 * the tests read and write. reset and restart act only on an existing core and do nothing while
 * server is null.
 */
package app.service

import app.constant.ServiceStatus
import app.util.AppContextHolder
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import core.TunnelCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class BoxService : Service() {

    val status = MutableStateFlow(ServiceStatus.Stopped)
    var server: TunnelCore? = null
    var descriptor: ParcelFileDescriptor? = null
    var probeFailures = 0

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // This must run before AppContextHolder.connectivityManager is read, because reading the
        // lateinit context before it is set throws.
        AppContextHolder.context = applicationContext
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeat start while Started returns at once, so the existing core is kept and no second
        // watchdog is launched.
        if (status.value == ServiceStatus.Started) return START_NOT_STICKY
        server = TunnelCore().apply { startService() }
        status.value = ServiceStatus.Started
        scope.launch { with(WatchdogLoop(this@BoxService)) { run() } }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stopping runs asynchronously and may finish after onDestroy has returned.
        scope.launch { with(ServiceStopper(this@BoxService)) { run() } }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun reset(reason: String) {
        Log.d("BoxService", "reset: $reason")
        server?.resetNetwork()
    }

    companion object {
        /**
         * Closes and then starts the same core object instead of creating a new one, and logs at
         * warning level where reset logs at debug.
         */
        fun restart(service: BoxService, reason: String) {
            Log.w("BoxService", "restart: $reason")
            service.server?.run {
                closeService()
                startService()
            }
        }
    }
}
