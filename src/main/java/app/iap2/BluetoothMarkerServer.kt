package app.iap2

import android.bluetooth.BluetoothAdapter
import app.car.ui.SessionTask
import app.bluetooth.BluetoothSessionLambda
import app.headunit.SessionInfoProvider
import app.headunit.SocketCallbacks
import java.io.Closeable
import java.util.UUID

/**
 * Owns the connection source and the accept thread; constructing it does not start acceptThread.
 */
class BluetoothMarkerServer(
    adapter: BluetoothAdapter,
    listener: SupplierTask,
    ready: ServiceTask,
    callback: ConnectionCallback,
    log: (String) -> Unit,
) : Closeable {
    val connections =
        ReconnectingSocket(
            producer = listener,
            connect = SessionTask(
                onStateChanged = ready,
                bluetoothAdapter = adapter,
                onLog = log,
            ),
            onAuthorizationDenied = SocketCallbacks(18),
            onExhausted = BluetoothSessionLambda(
                owner = this,
                kind = 5,
                arg = log,
            ),
            now = SessionInfoProvider(28),
            elapsedRealtime = PlatformProbe(4),
    )
    var lastAcceptedAt: Long? = null
    /**
     * Daemon, so this thread alone does not keep the process alive.
     */
    val acceptThread =
        Thread(
            BtMarkerWorker(
                running = listener,
                server = this,
                onConnected = callback,
                log = log,
            ),
            "carplay-bt-marker",
        ).apply { isDaemon = true }

    /**
     * The worker also closes connections when its loop exits, so connections.close() may run
     * twice.
     */
    override fun close() {
        connections.close()
        acceptThread.interrupt()
    }

    companion object {
        @JvmField
        val SERVICE_UUID: UUID = UUID.fromString("2d8d2466-e14d-451c-88bc-7301abea291a")
    }
}
