package app.service

import app.constant.ServiceStatus
import app.util.AppContextHolder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

internal class WatchdogLoop(private val service: BoxService) {

    suspend fun CoroutineScope.run() {
        // 30s initial delay
        delay(30_000)

        // Only cancellation or a non-Started status ends the loop.
        while (isActive) {
            // Stop if service is no longer running
            if (service.status.value != ServiceStatus.Started) break

            service.reset("watchdog")

            service.server?.wake()

            // Wait for network if not available
            if (NetworkTracker.network == null) {
                // If the connectivity manager throws, this counts the same as having no network.
                val nw = runCatching {
                    AppContextHolder.connectivityManager.activeNetwork
                }.getOrNull()

                if (nw == null) {
                    // The count is cleared so rounds without a network never lead to a restart.
                    // After NetworkWaiter runs on Main, the next check comes after 15 s rather
                    // than 60 s.
                    service.probeFailures = 0
                    Log.w("BoxService", "Watchdog: waiting for default network")
                    withContext(Dispatchers.Main, block = NetworkWaiter(service))
                    delay(15_000)
                    continue
                }

                NetworkTracker.network = nw
            }

            // Probe through the local proxy using HTTP CONNECT.
            val probes = listOf(
                "cp.cloudflare.com" to 443,
                "www.gstatic.com" to 443,
            )
            var probeSuccess = false

            for ((probeHost, probePort) in probes) {
                var socket: Socket? = null
                try {
                    socket = Socket()
                    // The connect times out after 2.5 s, and soTimeout makes readLine throw after
                    // 3.5 s of silence, so a stalled proxy cannot hang the loop.
                    socket.connect(InetSocketAddress("127.0.0.1", 20808), 2500)
                    socket.soTimeout = 3500

                    val connectReq =
                        "CONNECT $probeHost:$probePort HTTP/1.1\r\n" +
                                "Host: $probeHost:$probePort\r\n" +
                                "Connection: close\r\n\r\n"

                    socket.outputStream.write(connectReq.toByteArray(Charsets.UTF_8))
                    socket.outputStream.flush()

                    val reader = socket.inputStream.reader(Charsets.UTF_8).buffered()
                    val status = reader.readLine()
                    // Only the first response line is read, and it must contain " 200 ". For
                    // example, "HTTP/1.1 200 Connection established" passes, while a null or any
                    // other status moves on to the next host.
                    if (status == null || !status.contains(" 200 ")) {
                        Log.w("BoxService", "Watchdog probe HTTP status: $status")
                        // The finally block still runs on this continue and on the break below, so
                        // each probe socket is closed.
                        continue
                    }

                    probeSuccess = true
                    break
                } catch (e: Exception) {
                    Log.w("BoxService", "Watchdog probe failed for $probeHost: ${e.message}")
                } finally {
                    try {
                        // Errors from close are ignored, so a failed close never changes the probe
                        // result.
                        socket?.close()
                    } catch (_: Throwable) {
                    }
                }
            }

            if (probeSuccess) {
                if (service.probeFailures > 0) {
                    Log.d("BoxService", "Watchdog: tunnel recovered")
                }
                service.probeFailures = 0
            } else {
                service.probeFailures++
                Log.w("BoxService", "Watchdog: tunnel probe failed #${service.probeFailures}")
                // For example, failures 1 and 2 only log, and the third restarts. The count is
                // cleared first, so counting starts again from zero afterwards.
                if (service.probeFailures >= 3) {
                    service.probeFailures = 0
                    BoxService.restart(service, "health-probe")
                }
            }

            delay(60_000)
        }
    }
}
