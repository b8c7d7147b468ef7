package app.iap2

import android.bluetooth.BluetoothSocket
import java.util.concurrent.atomic.AtomicReference

/**
 * 经蓝牙 RFCOMM 的 iAP2 会话：车机接入的套接字、发送暂停（ACL 退场而 Wi-Fi CarPlay 仍在时）与链路日志。
 */
class IapSession(val log: (String) -> Unit) {
    /** 车机接入的 RFCOMM 套接字；ACL 断开后由蓝牙事件清理。 */
    val acceptedSocket = AtomicReference<BluetoothSocket?>(null)

    /** 暂停向车机发送（收仍照常）。 */
    @Volatile
    var outboundPaused = false
        private set

    fun setOutboundPaused(paused: Boolean) {
        outboundPaused = paused
    }

    /** 关闭 ACL 已断开的车机 [mac] 留下的旧 RFCOMM 套接字；关闭失败不影响清理日志。 */
    fun dropAcceptedSocket(socket: BluetoothSocket, mac: String) {
        runCatching { socket.close() }
        log("BT: ACL 断开，已清理 $mac 的旧 RFCOMM")
    }
}
