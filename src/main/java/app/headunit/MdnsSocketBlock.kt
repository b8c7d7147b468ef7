/*
 * Serves as a one-argument callback whose kind picks one of two jobs. Kind 0 registers a resume
 * observer on the lifecycle owner in a and returns a LifecycleDisposable holding both. Any other
 * kind opens a multicast socket for the browser in a, optionally tied to the Android network in b
 * and the interface in c, and returns it as a MulticastChannel.
 */
package app.headunit

import android.net.Network
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import mdns.MdnsBrowser
import app.carplay.discovery.MulticastChannel

internal class MdnsSocketBlock(private val a: Any?, private val b: Any?, private val c: Any?, private val kind: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                // Observes the lifecycle owner until the effect is disposed.
                val observer = LifecycleObserverBlock(b as MutableIntState, 0, c as MutableState<*>)
                val owner = a as LifecycleOwner
                owner.lifecycle.addObserver(observer)
                return LifecycleDisposable(owner, observer, 0)
            }
            else -> {
                // Family 4 selects IPv4; every other value is treated as IPv6.
                val family = p1 as Int

                // Opens a socket joined to the IPv4 or IPv6 mDNS multicast group.
                val browser = a as MdnsBrowser
        // Created unbound so address reuse can be turned on before bind, letting other sockets
        // share the same port.
        val socket = MulticastSocket(null as SocketAddress?)
        try {
            socket.setReuseAddress(true)
            // An all-zero address of 4 or 16 bytes is the family's wildcard, so the socket
            // receives on every local address.
            val bindAddress = InetAddress.getByAddress(ByteArray(if (family == 4) 4 else 16))
            socket.bind(InetSocketAddress(bindAddress, 5353))
            val network = b as Network?
            if (network != null) {
                network.bindSocket(socket)
            }
            val networkInterface = c as NetworkInterface?
            if (networkInterface != null) {
                socket.setNetworkInterface(networkInterface)
            }
            socket.setTimeToLive(255)
            val groupAddress = if (family == 4) {
                InetAddress.getByAddress(byteArrayOf(224.toByte(), 0, 0, 251.toByte()))
            } else {
                // The IPv6 group takes the interface index as its scope id, or 0 when no interface
                // is given.
                Inet6Address.getByAddress(null, byteArrayOf(0xFF.toByte(), 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFB.toByte()), networkInterface?.getIndex() ?: 0)
            }
            val group = InetSocketAddress(groupAddress, 5353)
            socket.joinGroup(group, networkInterface)
            browser.logger("MDNS: IPv" + family + " socket ready if=" + (networkInterface?.getName() ?: "default") + " index=" + (networkInterface?.getIndex() ?: 0) + " group=" + groupAddress.getHostAddress() + ":5353")
            return MulticastChannel(socket, group, networkInterface)
        } catch (e: Throwable) {
            socket.close()
            throw e
                }
            }
        }
    }
}
