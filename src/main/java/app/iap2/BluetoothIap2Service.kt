package app.iap2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** One device's SDP result, valid for the scan [generation] it was made in. */
data class SdpCacheEntry(val generation: Int, val supported: Boolean)

/**
 * 蓝牙 iAP2 服务：手机在 [wirelessUuid] 下的 RFCOMM 服务；车机接入的每个套接字交给 [onSocket]。
 */
class BluetoothIap2Service(
    val context: Context,
    val log: (String) -> Unit,
    private val onSocket: (BluetoothSocket) -> Unit,
) {
    /** 正在监听的 RFCOMM 服务套接字；停止后为 null。 */
    @Volatile
    var serverSocket: BluetoothServerSocket? = null
        private set

    fun isListening(): Boolean = serverSocket != null

    /** 停止后为 true：失效的监听不再重新注册。 */
    @Volatile
    private var closed = false

    /** 上次记录监听失效的时间（elapsedRealtime）；之后 30 s 内不再记录。 */
    @Volatile
    private var lastFailureAt: Long? = null

    /** 接受车机接入、监听失效后重新注册的线程；未启动时为 null。 */
    var acceptThread: Thread? = null
        private set

    /** 注册 RFCOMM 服务记录并在后台线程接受车机的接入；无适配器时只返回，注册失败或监听失效时 1 s 后重新注册。 */
    fun start() {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        val first = listen(adapter)
        acceptThread = Thread({ serve(adapter, first) }, "bt-iap2-accept").apply { isDaemon = true; start() }
    }

    @SuppressLint("MissingPermission")
    private fun listen(adapter: BluetoothAdapter): BluetoothServerSocket? =
        try {
            adapter.listenUsingRfcommWithServiceRecord("iAP2", wirelessUuid).also {
                serverSocket = it
                log("BT: iAP2 RFCOMM 监听 $wirelessUuid")
            }
        } catch (e: IOException) {
            null.also { logFailure(e) }
        } catch (e: SecurityException) {
            null.also { logFailure(e) }
        }

    /** Accepts the car on [first]; until closed, a failed listener is registered again after 1 s. */
    private fun serve(adapter: BluetoothAdapter, first: BluetoothServerSocket?) {
        var server = first
        while (!closed) {
            if (server != null) acceptLoop(server)
            try {
                Thread.sleep(1000L)
            } catch (e: InterruptedException) {
                break
            }
            if (!closed) server = listen(adapter)
        }
    }

    private fun acceptLoop(server: BluetoothServerSocket) {
        while (serverSocket === server) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                // Closing the server socket ends the wait with an IOException; only a live one is logged.
                if (serverSocket === server) {
                    serverSocket = null
                    runCatching { server.close() }
                    logFailure(e)
                }
                break
            }
            onSocket(socket)
        }
    }

    /** Logs a failed listener at most once every 30 s. */
    private fun logFailure(e: Exception) {
        val now = SystemClock.elapsedRealtime()
        val last = lastFailureAt
        if (last == null || now - last >= 30000L) {
            log("BT: 监听失效/注册失败：" + e.message + "；保留会话任务，1s 后重新注册")
            lastFailureAt = now
        }
    }

    /** The scan the SDP results belong to; a cached result counts only within its own scan. */
    val scanGeneration = AtomicInteger()

    /** SDP results by device address. */
    val candidates = ConcurrentHashMap<String, SdpCacheEntry>()

    /** Addresses already logged as skipped. */
    val observedDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Whether the device at [address] in [devices] declares the iAP2 service: from its cached SDP
     * record, else an SDP query (up to 2.5 s); a device without it is logged once as skipped.
     */
    @SuppressLint("MissingPermission")
    fun supportsIap2(devices: Map<String, BluetoothDevice?>, address: String): Boolean {
        // getValue throws if the address is absent, and !! throws if it maps to null.
        val device = devices.getValue(address)!!
        // The listening server socket stands for the revision: with none, no SDP query is made.
        val revision = serverSocket
        val supported = if (revision == null) {
            false
        } else {
            val generation = scanGeneration.get()
            val entry = candidates[device.address]?.takeIf { it.generation == generation }
            when {
                entry != null -> entry.supported
                hasIap2Service(device) -> true.also { candidates[device.address] = SdpCacheEntry(generation, true) }
                // A listener replaced since the scan began skips the lookup and leaves the cache untouched.
                serverSocket !== revision -> false
                else -> fetchIap2Service(device, revision).also { candidates[device.address] = SdpCacheEntry(generation, it) }
            }
        }
        if (!supported && observedDevices.add(address)) {
            val name = try {
                device.name
            } catch (se: SecurityException) {
                null
            }
            log("BT-C: 跳过「" + (name ?: address) + "」（未发现 iAP2 服务——非 CarPlay 设备，保持其音频连接）")
        }
        return supported
    }

    /** Asks the device for its SDP record and waits up to 2.5 s for the answer ([DeviceMatchReceiver]). */
    @SuppressLint("MissingPermission")
    private fun fetchIap2Service(device: BluetoothDevice, revision: BluetoothServerSocket): Boolean {
        val latch = CountDownLatch(1)
        val receiver = DeviceMatchReceiver(device, latch)
        val fetched = runCatching {
            val filter = IntentFilter(BluetoothDevice.ACTION_UUID)
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            // Checked again after registering; the receiver is still unregistered below.
            if (serverSocket === revision) device.fetchUuidsWithSdp() else false
        }
        if (fetched.getOrDefault(false)) {
            try {
                // A timeout is not an error: the UUIDs are read either way.
                latch.await(2500L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        runCatching { context.unregisterReceiver(receiver) }
        return hasIap2Service(device)
    }

    fun close() {
        closed = true
        val server = serverSocket
        serverSocket = null
        runCatching { server?.close() }
        acceptThread?.interrupt()
    }

    companion object {
        /** iAP2 over Bluetooth 的服务 UUID；声明它的已配对设备视为 CarPlay 车机。 */
        @JvmField
        val wirelessUuid: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")

        /** Whether the device's known SDP record lists [wirelessUuid]. */
        @SuppressLint("MissingPermission")
        @JvmStatic
        fun hasIap2Service(device: BluetoothDevice): Boolean = device.uuids?.any { it.uuid == wirelessUuid } == true
    }
}
