/*
 * Wraps a multicast socket for one group address. send writes datagrams to that address, and
 * receive waits up to a timeout for one reply tagged with the interface index.
 */
package app.carplay.discovery

import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException

internal class MulticastChannel(
    private val socket: MulticastSocket,
    private val address: InetSocketAddress,
    private val networkInterface: NetworkInterface?,
) : AutoCloseable {
    fun send(bytes: ByteArray) {
        socket.send(DatagramPacket(bytes, bytes.size, address))
    }

    fun receive(timeoutMs: Int): Reply? {
        // A timeout of 0 would block forever, so at least 1 ms is used.
        socket.soTimeout = timeoutMs.coerceAtLeast(1)
        // Datagrams longer than 9000 bytes are cut, and only packet.length bytes are kept.
        val buffer = ByteArray(9_000)
        val packet = DatagramPacket(buffer, buffer.size)
        return try {
            socket.receive(packet)
            // Index 0 stands in when no interface was given.
            Reply(buffer.copyOf(packet.length), networkInterface?.index ?: 0)
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    override fun close() {
        socket.close()
    }
}
