/*
 * Robolectric tests of BoxService. Each test instance builds, creates and starts a service in its
 * field initializers, then drives the watchdog with virtual time from runTest. Results are checked
 * through the status flow, the service's fields, broadcast intents and messages logged under the
 * BoxService tag.
 */
package app.service

import app.constant.ServiceStatus
import app.util.AppContextHolder
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.*
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BoxServiceTest {
    private val controller = Robolectric.buildService(BoxService::class.java).create().startCommand(0, 1)
    private val service = controller.get()

    init {
        Dispatchers.setMain(StandardTestDispatcher())
        // Drops a callback left by an earlier test, because NetworkWaiter registers nothing while
        // one is held.
        NetworkTracker.clearNetwork()
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    /**
     * backgroundScope cancels the loop when runTest ends, so the endless watchdog does not keep
     * the test from finishing.
     */
    private fun TestScope.watchdog() = backgroundScope.launch { with(WatchdogLoop(service)) { run() } }

    private fun logged(text: String) = ShadowLog.getLogsForTag("BoxService").any { text in it.msg }

    @Test
    fun startRunsOneCore() {
        assertEquals(ServiceStatus.Started, service.status.value)
        val core = service.server
        assertNotNull(core)
        // A second start command with startId 2 must leave the very same core in place.
        controller.startCommand(0, 2)
        assertSame(core, service.server)
    }

    @Test
    fun stopClosesOnceAndBroadcastsStopped() = runTest {
        // A pipe's read end is stored as the descriptor so the test can check that destroy closes
        // and clears it.
        val tun = ParcelFileDescriptor.createPipe()[0]
        service.descriptor = tun
        controller.destroy()
        // Suspends until the asynchronous stop has set Stopped.
        service.status.first { it == ServiceStatus.Stopped }
        assertFalse(tun.fileDescriptor.valid())
        assertNull(service.descriptor)
        assertNull(service.server)
        val app = RuntimeEnvironment.getApplication()
        // single() requires exactly one broadcast, and its status extra is Stopped's ordinal, 0.
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals(app.packageName, sent.`package`)
        assertEquals(ServiceStatus.Stopped.ordinal, sent.getIntExtra("status", -1))

        // A second stop finds no descriptor to close and still ends Stopped.
        service.status.value = ServiceStatus.Started
        controller.destroy()
        service.status.first { it == ServiceStatus.Stopped }
        // The list grows from 1 to 2, so a stop with no descriptor still broadcasts once.
        assertEquals(2, shadowOf(app).broadcastIntents.size)
    }

    @Test
    fun probeSuccessClearsCountAndStatusEndsLoop() = runTest {
        // Listens on port 20808 and answers one request with a 200 Connection established reply.
        // use closes the socket once advanceTimeBy returns, so only an early round can succeed,
        // turning a count of 2 into 0.
        val job = ServerSocket(20808).use { proxy ->
            thread {
                proxy.accept().use {
                    it.getInputStream().read(ByteArray(512))
                    it.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                }
            }
            service.probeFailures = 2
            watchdog().also { advanceTimeBy(30_001) }
        }
        assertEquals(0, service.probeFailures)
        // After Stopped and a further 60 000 ms, the loop is expected to have ended without
        // logging a restart.
        service.status.value = ServiceStatus.Stopped
        advanceTimeBy(60_000)
        assertTrue(job.isCompleted)
        assertFalse(logged("restart"))
    }

    @Test
    fun threeFailedRoundsRestartTheCore() = runTest {
        watchdog()
        // At 90 001 ms two failed rounds leave the count at 2. By 150 001 ms the next failure logs
        // restart: health-probe and the count is back to 0.
        advanceTimeBy(90_001)
        assertEquals(2, service.probeFailures)
        assertFalse(logged("restart"))
        advanceTimeBy(60_000)
        assertTrue(logged("restart: health-probe"))
        assertEquals(0, service.probeFailures)
    }

    @Test
    fun noNetworkWaitsWithOneCallback() = runTest {
        val cm = shadowOf(AppContextHolder.connectivityManager)
        // With no active default network, the count of 2 is expected to drop to 0 and exactly one
        // callback to be registered. Delivering onAvailable then stores the network and logs
        // reset: network.
        cm.setDefaultNetworkActive(false)
        service.probeFailures = 2
        watchdog()
        advanceTimeBy(60_001)
        assertEquals(0, service.probeFailures)
        val network = ShadowNetwork.newInstance(7)
        cm.networkCallbacks.single().onAvailable(network)
        assertSame(network, NetworkTracker.network)
        assertTrue(logged("reset: network"))
    }
}
