package app.iap2

import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import java.io.Closeable
import java.io.IOException

/** Whether the accept loop still runs (a Boolean). */
typealias SupplierTask = () -> Any?

/** Whether the main iAP2 RFCOMM service is registered. */
typealias ServiceTask = () -> Boolean

/** Takes a socket the accept loop accepted. */
typealias ConnectionCallback = (BluetoothSocket) -> Unit

/**
 * An RFCOMM server socket opened on demand: [acquire] opens it through [open] when none is open and
 * waits for a connection through [accept]; an IOException is handed to [onError], the server socket
 * is closed, and after [backoff] it tries again while [running] holds.
 */
class ReconnectingSocket(
    private val running: SupplierTask,
    private val open: () -> Any?,
    private val accept: (BluetoothServerSocket) -> BluetoothSocket,
    private val onError: (IOException) -> Any?,
    private val backoff: () -> Any?,
) : Closeable {
    /** The open server socket; null until opened and after a failure or [close]. */
    @Volatile
    var server: BluetoothServerSocket? = null
        private set

    @Volatile
    private var closed = false

    /** The next accepted socket; null once stopped or closed. */
    fun acquire(): BluetoothSocket? {
        while (!closed && running() as Boolean) {
            try {
                val current = server ?: (open() as BluetoothServerSocket).also { server = it }
                return accept(current)
            } catch (e: IOException) {
                if (closed) return null
                onError(e)
                dropServer()
                backoff()
            }
        }
        return null
    }

    private fun dropServer() {
        val current = server
        server = null
        runCatching { current?.close() }
    }

    override fun close() {
        closed = true
        dropServer()
    }
}
