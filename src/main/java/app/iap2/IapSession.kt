package app.iap2

import android.bluetooth.BluetoothSocket
import app.bluetooth2.PacketUtils
import app.carplay.discovery.BluetoothHotspot
import app.navigation.NavigationCue
import io.github.alletro.session.SessionManager
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

/**
 * 经蓝牙 RFCOMM 的 iAP2 会话：在车机接入的套接字上跑与 Wi-Fi 隧道相同的链路、识别与消息
 * （[Iap2LinkSession]，其逐帧日志只进日志文件）；车机的热点凭据（0x5703）成为 [CarPlayEndpoint] 交给 [onEndpoint]，
 * 会话结束时把原因交给 [onEnd]。
 */
class IapSession(
    socket: BluetoothSocket,
    val logger: (String) -> Unit,
    deviceId: String,
    deviceName: String,
    private val onEndpoint: (Any?) -> Any,
    private val onEnd: (Any?) -> Any,
) {
    /** 车机接入的 RFCOMM 套接字；ACL 断开后由蓝牙事件清理。 */
    val acceptedSocket = AtomicReference<BluetoothSocket?>(socket)

    /** 车机的蓝牙地址。 */
    val peer: String? = runCatching { socket.remoteDevice.address }.getOrNull()

    /** 暂停向车机发送（收仍照常）。 */
    @Volatile
    var outboundPaused = false
        private set

    @Volatile
    var closed = false
        private set

    private val input = socket.inputStream
    private val output = socket.outputStream

    private val link = Iap2LinkSession(
        deviceId = deviceId,
        logSink = { SessionManager.appendLog("BT-IAP2: $it") },
        authFlagSupplier = { PlatformProbe(5)() as Boolean? },
        vehicleStateSupplier = { PlatformProbe(6)() as NavigationCue? },
        deviceName = deviceName,
        mediaPacketSender = { usage -> SessionManager.startAudio(usage) { !closed } },
        nowPlayingSource = NowPlayingCache::currentSnapshot,
        vehicleDataSender = {},
    )

    init {
        link.onMessage = { message ->
            if (message.messageId == 0x5703) {
                val wifi = PacketUtils.parseHeader(message.body)
                logger("IAP2: 车机热点凭据 ssid=${wifi.ssid}")
                if (gates["pauseSessions"] == false) logger("IAP2: 自动建链暂停中，不交出车机端点") else onEndpoint(
                    CarPlayEndpoint(
                        ssid = wifi.ssid,
                        passphrase = wifi.passphrase,
                        airPlayPort = 0,
                        deviceIdentifier = null,
                        publicKeyHex = null,
                        sourceVersion = null,
                        ipAddresses = emptyList(),
                        gateway = null,
                        bluetoothHotspot = peer?.let { BluetoothHotspot(it, wifi.ssid) },
                    ),
                )
            }
        }
    }

    /** 读线程把车机的字节交给链路，节拍线程每 20 ms 推进链路；两者的输出写回车机。 */
    fun start() {
        Thread({ readLoop() }, "bt-iap2-rx").apply { isDaemon = true }.start()
        Thread({ tickLoop() }, "bt-iap2-tick").apply { isDaemon = true }.start()
    }

    private fun readLoop() {
        val buffer = ByteArray(4096)
        try {
            while (!closed) {
                val n = input.read(buffer)
                if (n < 0) return close("车机关闭 RFCOMM")
                send(synchronized(link) { link.feedPeerBytes(buffer.copyOf(n), System.currentTimeMillis()) })
            }
        } catch (e: IOException) {
            close("读失败：${e.message}")
        }
    }

    private fun tickLoop() {
        try {
            while (!closed) {
                send(synchronized(link) { link.drainOutput(System.currentTimeMillis()) })
                if (link.failed) return close("链路失败")
                Thread.sleep(20)
            }
        } catch (e: IOException) {
            close("写失败：${e.message}")
        } catch (e: InterruptedException) {
            close("中断")
        }
    }

    private fun send(bytes: ByteArray) {
        if (bytes.isEmpty() || outboundPaused) return
        synchronized(output) {
            output.write(bytes)
            output.flush()
        }
    }

    /** 车机的 iAP2 链路已就绪（识别完成、没有待发的帧）。 */
    fun isAcceptorReady(): Boolean = !closed && synchronized(link) { link.isReady() }

    fun setOutboundPaused(paused: Boolean) {
        outboundPaused = paused
    }

    /** 命名的开关；关上的 "pauseSessions"（手动停止后的暂停）让车机的热点凭据不再交出。[announce] 时记日志。 */
    private val gates = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    fun setGate(name: String, open: Boolean, announce: Boolean) {
        gates[name] = open
        if (announce) logger("BT-IAP2: $name ${if (open) "打开" else "关上"}")
    }

    /** 关闭 ACL 已断开的车机 [mac] 留下的旧 RFCOMM 套接字；关闭失败不影响清理日志。 */
    fun dropAcceptedSocket(socket: BluetoothSocket, mac: String) {
        runCatching { socket.close() }
        logger("BT: ACL 断开，已清理 $mac 的旧 RFCOMM")
    }

    /** 结束会话：关闭套接字，原因交给 [onEnd]（只一次）。 */
    fun close(reason: String) {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        acceptedSocket.getAndSet(null)?.let { runCatching { it.close() } }
        onEnd(reason)
    }
}
