package io.github.alletro.spike

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import java.time.Duration

/** 以 shell uid 读写经典蓝牙的扫描模式与可发现超时（BluetoothAdapter 的系统 API，经反射调用）。 */
object ShellBluetoothDiscovery {
    class AdapterPort(private val context: Context) {
        private val adapter: BluetoothAdapter
            get() = checkNotNull(context.getSystemService(BluetoothManager::class.java)?.adapter) { "无蓝牙适配器" }

        fun mode(): Int = adapter.scanMode

        /** 读不到时为 -1。 */
        fun timeoutSeconds(): Long =
            (BluetoothAdapter::class.java.getMethod("getDiscoverableTimeout").invoke(adapter) as Duration?)?.seconds ?: -1L

        fun setTimeoutSeconds(seconds: Long) {
            val status = BluetoothAdapter::class.java.getMethod("setDiscoverableTimeout", Duration::class.java)
                .invoke(adapter, Duration.ofSeconds(seconds)) as Int
            check(status == BluetoothStatusCodes.SUCCESS) { "setDiscoverableTimeout 返回 $status" }
        }

        fun setMode(mode: Int) {
            val status = BluetoothAdapter::class.java.getMethod("setScanMode", Int::class.javaPrimitiveType)
                .invoke(adapter, mode) as Int
            check(status == BluetoothStatusCodes.SUCCESS) { "setScanMode 返回 $status" }
        }
    }
}
