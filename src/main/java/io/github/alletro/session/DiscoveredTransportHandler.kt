/*
 * Takes the cars found by one discovery scan and checks each for support of the service. When the
 * profile allows outbound connections, it schedules a connect after delayMs, which happens only if
 * no session has started by then. scanGeneration is incremented once at the start of each scan.
 * Each car then gets its own IO coroutine.
 */
package io.github.alletro.session

import android.bluetooth.BluetoothDevice
import app.headunit2.HeadUnitProfile
import app.iap2.TransportManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 可发现兜底一轮扫描到的车机：核对每台是否声明 iAP2 服务（每轮一次 SDP），档案允许主动连 iAP2 时，
 * 等 [delayMs] 仍没有车机会话就让 [transport] 主动连过去。
 */
class DiscoveredTransportHandler(
    private val profile: HeadUnitProfile,
    private val delayMs: Long,
    private val transport: TransportManager,
    private val scope: CoroutineScope,
) {
    fun onScan(devices: Map<String, BluetoothDevice?>, cars: List<String>) {
        // Without a Bluetooth server, the scan is ignored and the generation is not incremented.
        val service = transport.btServer ?: return
        service.scanGeneration.incrementAndGet()
        for (address in cars) {
            if (!service.supportsIap2(devices, address)) continue
            if (!profile.allowOutboundIap2) {
                SessionManager.log("BT-DISCOVERY: 档案 ${profile.id} 不主动连车机 iAP2，等车机接入（$address）")
                continue
            }
            // getValue throws for an address that is not a key in devices. A null device is
            // skipped.
            val device = devices.getValue(address) ?: continue
            scope.launch(Dispatchers.IO) {
                delay(delayMs)
                // The check is made after the delay, so a session that started in the meantime
                // stops the outbound connect.
                if (!transport.isIap2Started()) transport.connectOut(device)
            }
        }
    }
}
