/*
 * Opens a timed, classic Bluetooth discoverable window through an AdapterPort and restores the
 * earlier settings when it ends. startWindow proceeds only when the adapter is plainly
 * connectable. It records the old timeout in a token-tagged Window, switches to
 * connectable-discoverable and schedules endWindow for the same token. endWindow accepts only the
 * open window's token, cancels its timer, and rolls back only if the timeout is still the one it
 * set. Both methods are synchronized and return strings starting with OK, SKIP or ERR.
 */
package app.bluetooth.discovery

import android.bluetooth.BluetoothAdapter
import io.github.alletro.spike.ShellBluetoothDiscovery
import java.io.Closeable

class DiscoverableController(
        private val adapter: ShellBluetoothDiscovery.AdapterPort,
        private val scheduler: (Long, Runnable?) -> Closeable?,
        private val logger: (String) -> Unit
) {
    /**
     * At most one window is open at a time; null means none.
     */
    private var window: Window? = null

    @Synchronized
    fun startWindow(seconds: Int, token: String): String {
        if (window != null) return "SKIP 已有可发现窗口"
        // Example: 0 and 31 are rejected, while 1 and 30 are accepted.
        if (seconds !in 1..30) return "ERR 可发现窗口必须为 1..30 秒"
        return try {
                    val previousMode = adapter.mode()
                    if (previousMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
                        return "SKIP 原扫描模式=$previousMode，保留系统/用户状态"
                    }
                    val previousTimeout =
                            checkNotNull(
                                    (adapter.timeoutSeconds()).takeIf { it >= 0L },
                            ) { "无法读取原可发现超时" }
                    val target = seconds.toLong()
                    // The Window is stored before the adapter is changed, so the failure path can
                    // roll back through endWindow.
                    window = Window(token, previousTimeout, target)
                    adapter.setTimeoutSeconds(target)
                    adapter.setMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                    // The delay is in milliseconds, so 30 s becomes 30_000. The returned
                    // Closeable, which may be null, lets an early end cancel the timer.
                    window!!.timer =
                            scheduler(
                                    target * 1_000L,
                                    Runnable { endWindow(token) }
                            )
                    "OK 开启经典蓝牙可发现 ${seconds}s（原模式=$previousMode 原超时=${previousTimeout}s）"
                } catch (error: Exception) {
                    // If the failure came before the Window was stored, endWindow only returns
                    // SKIP. Its result is logged, and the caller gets the ERR text.
                    endWindow(token)
                    "ERR 开启可发现失败：${error.cause?.message ?: error.message}"
                }
    }

    @Synchronized
    fun endWindow(token: String): String {
        // A stale timer from an earlier window carries an old token and cannot end a newer window.
        val expiring = window?.takeIf { it.token == token } ?: return "SKIP 窗口已结束或不属于本轮"
        // The window is cleared before cleanup, so a failed restore still leaves the controller
        // free to open a new window.
        window = null
        expiring.timer?.close()
        val result =
                try {
                            // Example: the window set 20 s; if the timeout now reads 120, it was
                            // changed meanwhile, so both mode and timeout are left as they are.
                            if ((adapter.timeoutSeconds()) != expiring.seconds) {
                                "SKIP 超时已被系统/用户修改，保留当前状态"
                            } else {
                                val currentMode = adapter.mode()
                                if (currentMode ==
                                                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
                                ) {
                                    // The mode is lowered only if it is still discoverable. If it
                                    // has already fallen back, only the timeout is restored.
                                    adapter.setMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE)
                                }
                                adapter.setTimeoutSeconds(expiring.previousTimeout)
                                "OK 可发现窗口结束，恢复原超时；原当前模式=$currentMode"
                            }
                        } catch (error: Exception) {
                            "ERR 可发现窗口清理：${error.cause?.message ?: error.message}"
                        }
        logger(result)
        return result
    }
}
