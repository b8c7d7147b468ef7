/*
 * Registers an RFCOMM service record under a fixed UUID and passes each accepted BluetoothSocket
 * to a callback. BtMarkerWorker, on a daemon thread, pulls sockets from the shared
 * ReconnectingSocket. That object registers through openMarker once the ready check passes,
 * reports failures through a 30 s log throttle and sleeps 5 s between attempts.
 */
package app.iap2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.util.UUID

class BluetoothMarkerServer(
    adapter: BluetoothAdapter,
    listener: SupplierTask,
    ready: ServiceTask,
    callback: ConnectionCallback,
    log: (String) -> Unit,
) : Closeable {
    /**
     * Interruption during the 5 s backoff sleep is swallowed by runCatching, so the sleep just
     * ends early.
     */
    val connections =
        ReconnectingSocket(
            running = listener,
            open = { openMarker(adapter, ready, log) },
            accept = { it.accept() },
            onError = { logError(it, log) },
            backoff = { runCatching { Thread.sleep(5000L) } },
    )
    /**
     * elapsedRealtime of the last printed error; null means nothing has been logged yet.
     */
    var lastErrorAt: Long? = null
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

    override fun close() {
        connections.close()
        acceptThread.interrupt()
    }

    /** 注册系统原生标记服务；主 iAP2 服务未注册、蓝牙未开启或适配器拒绝时抛 IOException。 */
    @SuppressLint("MissingPermission")
    private fun openMarker(adapter: BluetoothAdapter, isReady: ServiceTask, info: (String) -> Unit): BluetoothServerSocket {
        if (!isReady()) {
            throw IOException("等待主 iAP2 服务注册")
        }
        try {
            if (!adapter.isEnabled) {
                throw IOException("蓝牙未开启")
            }
            val uuid = SERVICE_UUID
            val marker = adapter.listenUsingRfcommWithServiceRecord("CarPlay Phone", uuid)
            info("BT-MARKER: 系统标记服务已注册 uuid=$uuid（等待系统更新 EIR）")
            return marker
        } catch (e: RuntimeException) {
            throw IOException("标记服务不可用：" + e.javaClass.simpleName, e)
        }
    }

    /** Logs a failure to register or accept at most once every 30 s. */
    private fun logError(e: IOException, log: (String) -> Unit) {
        val now = SystemClock.elapsedRealtime()
        val last = lastErrorAt
        // For example, errors at 0 s, 10 s and 31 s print at 0 s and 31 s; the 10 s one is
        // dropped.
        if (last == null || now - last >= 30000L) {
            log("BT-MARKER: " + e.message + "；保留主 iAP2 监听，5s 后重试")
            lastErrorAt = now
        }
    }

    companion object {
        @JvmField
        val SERVICE_UUID: UUID = UUID.fromString("2d8d2466-e14d-451c-88bc-7301abea291a")
    }
}

/**
 * Runs the accept loop. Each socket from acquire goes to onConnected; if that throws, the socket
 * is closed and the error logged so the loop continues. On any exit, including an exception from
 * acquire, the finally block closes the shared connections.
 */
class BtMarkerWorker(
        private val running: SupplierTask,
        private val server: BluetoothMarkerServer,
        private val onConnected: ConnectionCallback,
        private val log: (String) -> Unit
    ) : Runnable {
        override fun run() {
            try {
                while (running() as Boolean) {
                    val socket = server.connections.acquire() as BluetoothSocket? ?: return
                    try {
                        onConnected(socket)
                    } catch (e: Exception) {
                        runCatching { socket.close() }
                        log("BT-MARKER: 接入失败 ${e.message}")
                    }
                }
            } finally {
                server.connections.close()
            }
        }
    }
