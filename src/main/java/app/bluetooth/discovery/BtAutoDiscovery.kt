package app.bluetooth.discovery

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import io.github.alletro.session.DiscoveredTransportHandler
import io.github.alletro.spike.SpikeShell
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 可发现兜底：车机迟迟没有经蓝牙 iAP2 接入时，手机开一个经典蓝牙可发现窗口（经 Shizuku 的
 * [SpikeShell]），并一轮轮扫描附近的设备，把名称像车机的（[CompositeFunction] 0）交给 [handler]
 * （每轮 SDP 核对 iAP2 服务，再让传输主动连过去）。[pause] 成立时暂停；[ready] 成立或这一轮的
 * 车机网络换了（[networkKey]）时结束。
 */
object BtAutoDiscovery {
    private const val WINDOW_SECONDS = 30
    private const val SCAN_MS = 12_000L

    @SuppressLint("MissingPermission")
    suspend fun discover(
        context: Context,
        networkKey: () -> Any?,
        ready: () -> Any?,
        pause: () -> Any?,
        log: (String) -> Unit,
        handler: DiscoveredTransportHandler,
    ) {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return log("BT-DISCOVERY: 没有蓝牙适配器")
        val key = networkKey()
        val token = "discovery-${SystemClock.elapsedRealtime()}"
        // The window is opened through the Shizuku user service, bound here as the shell's other callers do.
        SpikeShell.connect(context)
        log("BT-DISCOVERY: 可发现兜底开始 key=$key 可发现窗口：${SpikeShell.startBluetoothDiscoverable(Binder(), token, WINDOW_SECONDS)}")
        try {
            while (ready() != true && networkKey() == key) {
                if (pause() == true) {
                    delay(1_000L)
                    continue
                }
                val devices = scan(context, adapter)
                val names = devices.mapValues { (_, device) -> runCatching { device?.name }.getOrNull() }
                val cars = devices.keys.filter { address -> CompositeFunction(0) { names[it as String] }(address) == true }
                log("BT-DISCOVERY: 扫描到 ${devices.size} 台设备，像车机的 ${cars.map { "${names[it]}($it)" }}")
                handler.onScan(devices, cars)
                delay(1_000L)
            }
        } finally {
            SpikeShell.stopBluetoothDiscoverable(token)
        }
    }

    /** 一轮经典蓝牙扫描（最多 [SCAN_MS]）：找到的设备按地址。 */
    @SuppressLint("MissingPermission")
    private suspend fun scan(context: Context, adapter: BluetoothAdapter): Map<String, BluetoothDevice?> {
        val found = java.util.concurrent.ConcurrentHashMap<String, BluetoothDevice>()
        val finished = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED) finished.complete(Unit)
                val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
                found[device.address] = device
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply { addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        try {
            if (runCatching { adapter.startDiscovery() }.getOrDefault(false)) withTimeoutOrNull(SCAN_MS) { finished.await() }
        } finally {
            runCatching { adapter.cancelDiscovery() }
            context.unregisterReceiver(receiver)
        }
        return found
    }
}
