package app.iap2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.UUID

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

    /** 注册 RFCOMM 服务记录并在后台线程接受车机的接入；无适配器、无权限或注册失败时只记日志。 */
    @SuppressLint("MissingPermission")
    fun start() {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val server = try {
            adapter?.listenUsingRfcommWithServiceRecord("iAP2", wirelessUuid)
        } catch (e: IOException) {
            null.also { log("BT: 监听失效/注册失败：${e.message}") }
        } catch (e: SecurityException) {
            null.also { log("BT: 监听失效/注册失败：${e.message}") }
        } ?: return
        serverSocket = server
        log("BT: iAP2 RFCOMM 监听 $wirelessUuid")
        Thread({ acceptLoop(server) }, "bt-iap2-accept").apply { isDaemon = true }.start()
    }

    private fun acceptLoop(server: BluetoothServerSocket) {
        while (serverSocket === server) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                // Closing the server socket ends the wait with an IOException; only a live one is logged.
                if (serverSocket === server) log("BT: 监听失效：${e.message}")
                break
            }
            onSocket(socket)
        }
    }

    fun close() {
        val server = serverSocket
        serverSocket = null
        runCatching { server?.close() }
    }

    companion object {
        /** iAP2 over Bluetooth 的服务 UUID；声明它的已配对设备视为 CarPlay 车机。 */
        @JvmField
        val wirelessUuid: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")
    }
}
