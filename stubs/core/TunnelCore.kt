// Stand-in for the tunnel core, a native library that no registry serves. It tunnels nothing:
// no proxy listens on 127.0.0.1:20808, so the watchdog's probes fail unless one is run there.
package core

class TunnelCore {
    fun startService() {}

    fun closeService() {}

    fun wake() {}

    fun resetNetwork() {}

    fun close() {}
}
