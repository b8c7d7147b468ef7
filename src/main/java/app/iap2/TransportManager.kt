/*
 * Runs the phone's Bluetooth iAP2 side. start brings up the RFCOMM service and the marker server,
 * and both hand accepted sockets to accept; connectOut dials a car and feeds its socket into the
 * same accept. accept closes the current session before it builds and starts a new IapSession, so
 * the session field holds one session at a time. Each endpoint reported through report is stored
 * in lastEndpoint and then passed to listener and to every registered endpoint listener. stop
 * closes the marker server, the service and the session in that order. The fields are volatile
 * because the service, connect and prefetch threads all read them.
 */
package app.iap2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import app.bluetooth2.CarPlayUtils
import app.prefs.SettingsStore
import app.task.DispatchTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 蓝牙 iAP2 传输：RFCOMM 服务（[BluetoothIap2Service]）接受车机的接入，每次接入一个 [IapSession]
 * （链路、识别与经蓝牙的消息）；车机报告的端点交给 [listener]。
 */
class TransportManager(val onLog: (String) -> Unit) {
    /** 已连上的 iAP2 对端（车机）的蓝牙地址；未连上时为 null。 */
    @Volatile
    var remoteMacAddress: String? = null

    /** 手机自己的蓝牙地址，握手前预解析（DispatchTask(13)）；解析不到为 null，握手时再解析。 */
    @Volatile
    var localMacAddress: String? = null

    /** 当前的蓝牙 iAP2 会话；没有车机接入时为 null。 */
    @Volatile
    var session: IapSession? = null

    /** 手机的 iAP2 RFCOMM 服务；未启动或已停止时为 null。 */
    @Volatile
    var btServer: BluetoothIap2Service? = null

    /** 手机的 "CarPlay Phone" 标记服务；未启动或已停止时为 null。 */
    @Volatile
    var markerServer: BluetoothMarkerServer? = null

    /** 车机端点的接收者；手动停止后的暂停期间为 null。 */
    @Volatile
    internal var listener: ((CarPlayEndpoint) -> Any?)? = null

    /** 另外登记的端点接收者（连接流程的一轮）；连接放下时清空。 */
    internal val endpointListeners = CopyOnWriteArrayList<(CarPlayEndpoint) -> Unit>()

    /** 车机最近一次报告的端点。 */
    @Volatile
    private var lastEndpoint: CarPlayEndpoint? = null

    /** 本传输接受过的车机 iAP2 会话数。 */
    private val sessions = AtomicInteger()

    /** 有车机的 iAP2 会话在进行。 */
    val isRunning: Boolean get() = isIap2Started()

    /** 进行中的主动连车机。 */
    private val pending = AtomicInteger()

    /**
     * Counts connectOut threads that have not finished yet; failed attempts also count until their
     * finally block runs.
     */
    fun pendingCount(): Int = pending.get()

    /** 登记端点接收者；[replay] 时先交给它车机最近一次报告的端点。 */
    internal fun addEndpointListener(listener: (CarPlayEndpoint) -> Unit, replay: Boolean) {
        // The listener joins the list before the replay, so a report that races with this call
        // reaches it through the list, and it may then get the same endpoint again from the
        // replay.
        endpointListeners += listener
        if (replay) lastEndpoint?.let(listener)
    }

    /** 会话报告的车机端点：交给 [listener]，再交给登记的接收者。 */
    internal fun report(endpoint: CarPlayEndpoint) {
        // Stored before the callbacks run, so a listener added during them can still replay this
        // endpoint.
        lastEndpoint = endpoint
        listener?.invoke(endpoint)
        endpointListeners.forEach { it(endpoint) }
    }

    /**
     * Counts every accepted socket, including ones that replaced an earlier session; nothing here
     * ever lowers it.
     */
    fun sessionCount(): Int = sessions.get()

    /** 车机已接入、iAP2 会话还开着。 */
    fun isIap2Started(): Boolean = session?.closed == false

    /** 一行健康小结：监听、会话数、当前对端。 */
    fun healthSummary(): String =
        "listening=${btServer?.isListening() == true} sessions=${sessions.get()} iap2=${isIap2Started()} peer=${remoteMacAddress ?: "-"}"

    /** 开始监听车机的 iAP2 接入，并在后台预解析手机自己的蓝牙地址。 */
    fun start(context: Context) {
        // Only the application context reaches the service, so it holds no reference to the
        // caller's own context.
        btServer = BluetoothIap2Service(context.applicationContext, onLog, ::accept).also { it.start() }
        // The marker service registers once the main iAP2 service listens; a car connecting to it gets the same accept.
        markerServer = context.getSystemService(BluetoothManager::class.java)?.adapter?.let { adapter ->
            BluetoothMarkerServer(adapter, { btServer != null }, { btServer?.isListening() == true }, ::accept, onLog)
                .also { it.acceptThread.start() }
        }
        // The address lookup runs on its own daemon thread, so start returns without waiting for
        // it.
        Thread(DispatchTask(13, this), "bt-mac-prefetch").apply { isDaemon = true }.start()
    }

    /** 主动连车机的 iAP2 RFCOMM 服务（可发现兜底找到车机时）；连上后与车机接入一样开始 iAP2。 */
    fun connectOut(device: BluetoothDevice) {
        // Raised on the calling thread before the worker starts, so pendingCount includes this
        // attempt as soon as connectOut returns.
        pending.incrementAndGet()
        Thread({
            try {
                val socket = device.createRfcommSocketToServiceRecord(BluetoothIap2Service.wirelessUuid)
                try {
                    socket.connect()
                } catch (e: Exception) {
                    // A socket whose connect failed is closed here and the error rethrown, so the
                    // outer catch logs it and the socket is not left open.
                    runCatching { socket.close() }
                    throw e
                }
                onLog("BT: 已主动连上车机 iAP2 RFCOMM ${device.address}")
                // Runs on this connect thread: an outbound link takes the same path as an inbound
                // one and also replaces any current session.
                accept(socket)
            } catch (e: Exception) {
                onLog("BT: 主动连车机 ${device.address} 失败：${e.message}")
            } finally {
                pending.decrementAndGet()
            }
        }, "bt-iap2-out").apply { isDaemon = true }.start()
    }

    /** 车机接入：换下旧会话，在新套接字上开始 iAP2。 */
    private fun accept(socket: BluetoothSocket) {
        // The old session is closed before the new one is built, so the link to the previous car
        // stops first.
        session?.close("新的车机接入")
        val next = IapSession(
            socket, onLog, SettingsStore.getOrCreateStableDeviceId(), CarPlayUtils.bluetoothDeviceName(),
            SessionEventHandler(this, 1), SessionEventHandler(this, 2),
        )
        // The peer address is published before the session field, so healthSummary never shows the
        // new session next to the old address.
        remoteMacAddress = next.peer
        session = next
        sessions.incrementAndGet()
        onLog("BT: 车机接入 iAP2 RFCOMM ${next.peer}")
        // Started only after session and remoteMacAddress name it, so anything it triggers in this
        // manager already finds it as the current session.
        next.start()
    }

    /**
     * The fields are nulled so start can run again. listener, the endpoint listeners, lastEndpoint
     * and the session count are left as they are.
     */
    fun stop() {
        markerServer?.close()
        markerServer = null
        btServer?.close()
        btServer = null
        session?.close("传输停止")
        session = null
    }

    /** 先取高级设置里的手动地址，否则读适配器地址（必要时经 Shizuku 查询）。 */
    suspend fun prefetchLocalMac() {
        // Both probes run on the IO dispatcher. The second one runs only when the first yields
        // null, and a null from both leaves localMacAddress null.
        localMacAddress = withContext(Dispatchers.IO) {
            PlatformProbe(11)() as String? ?: PlatformProbe(9)() as String?
        }
    }
}
