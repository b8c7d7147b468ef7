/*
 * Wraps one of four two-argument actions behind one untyped function, chosen by kind on first
 * invocation: kinds 0 to 2 bind a Socket, a file descriptor or a DatagramSocket to a Network, and
 * any other kind records a connection-history entry.
 */
package io.github.alletro.session

import android.net.Network
import android.os.ParcelFileDescriptor
import app.prefs.SettingsStore
import java.net.DatagramSocket
import java.net.Socket

class DispatchingFunction(
    private val kind: Int,
) : (Any?, Any?) -> Any {
    private val impl: (Any?, Any?) -> Any by lazy {
        when (kind) {
            0 -> { network: Any?, socket: Any? ->
                (network as Network).bindSocket(socket as Socket)
            }
            1 -> { network: Any?, fd: Any? ->
                (network as Network).bindSocket((fd as ParcelFileDescriptor).fileDescriptor)
            }
            2 -> { network: Any?, socket: Any? ->
                (network as Network).bindSocket(socket as DatagramSocket)
            }
            else -> { value: Any?, mac: Any? ->
                SettingsStore.connectionHistory.record(value as Long, mac as String)
                // Returns Unit explicitly so this branch, like the others, yields a value for the
                // Any result.
                Unit
            }
        }
    }
    override fun invoke(p1: Any?, p2: Any?): Any = impl.invoke(p1, p2)
}
