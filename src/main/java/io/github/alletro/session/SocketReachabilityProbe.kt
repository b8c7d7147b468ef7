/*
 * Checks whether a TCP port is reachable through the car network, counting every probe and some
 * failures in shared atomic counters.
 */
package io.github.alletro.session

import android.net.Network
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong

class SocketReachabilityProbe(
    private val socketProbeAttempts: AtomicLong,
    private val carNetwork: Network,
    private val socketProbeFailures: AtomicLong
) : (String, Int) -> Boolean {
    override fun invoke(host: String, port: Int): Boolean {
        socketProbeAttempts.incrementAndGet()
        // Set once the socket is bound to the network; only earlier failures are counted
        var observedAttempt = false
        val result = runCatching {
            Socket().use { socket ->
                carNetwork.bindSocket(socket)
                observedAttempt = true
                // The 150 ms timeout keeps the probe short, use closes the socket whether or not
                // it connects, and only a successful connect returns true.
                socket.connect(InetSocketAddress(host, port), 150)
            }
        }
        if (result.isFailure && !observedAttempt) {
            socketProbeFailures.incrementAndGet()
        }
        return result.isSuccess
    }
}
