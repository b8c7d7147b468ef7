/*
 * Filters Bluetooth broadcasts and forwards them to BluetoothGuard. Classic (non-LE) ACL
 * connections go to onAclConnected, and HFP or A2DP changes into the connected state go straight
 * to triggerGuard with a reason label. Intents without an action, a device or a readable address
 * are dropped.
 */
package app.bluetooth.discovery

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 监听 ACL 连接以及 HFP/A2DP 连接状态广播，交给 [BluetoothGuard] 处理。
 */
internal class ConnectionReceiver(private val context: Context) : BroadcastReceiver() {
    /**
     * BluetoothGuard receives the context given at construction, which is the application context
     * from start, not this callback's argument.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        // Reading the address can throw without Bluetooth permission; in that case the event is
        // dropped.
        val addr = runCatching { device.address }.getOrNull() ?: return

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            // ACL 连上：LE 传输或 LE 类型的设备不处理
            val transport = intent.getIntExtra(BluetoothDevice.EXTRA_TRANSPORT, 0)
            // 读取设备类型失败时按 0 处理
            val deviceType = try { device.type } catch (_: SecurityException) { 0 }
            // A missing transport extra reads as 0, not TRANSPORT_LE, so the device type decides.
            // A dual-mode device over BR/EDR passes; an LE-only device is skipped.
            val isLe = transport == BluetoothDevice.TRANSPORT_LE ||
                deviceType == BluetoothDevice.DEVICE_TYPE_LE
            if (!isLe) BluetoothGuard.onAclConnected(this@ConnectionReceiver.context, device, addr)
            // ACL events stop here; onAclConnected does its own address check before calling
            // triggerGuard.
            return
        }

        val isHfp = action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        val isA2dp = action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        if (!isHfp && !isA2dp) return

        // 只处理"已连接"状态
        if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) != BluetoothProfile.STATE_CONNECTED) return

        // A missing EXTRA_STATE reads as -1 and was dropped above. Address matching and the
        // cooldown happen inside triggerGuard.
        BluetoothGuard.triggerGuard(this@ConnectionReceiver.context, device, addr,
            if (isHfp) "HFP 已连接" else "A2DP 已连接")
    }
}
