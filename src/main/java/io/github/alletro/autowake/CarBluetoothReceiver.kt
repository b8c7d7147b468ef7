/*
 * Filters classic Bluetooth ACL connect and disconnect broadcasts down to the configured car and
 * forwards the rest to the handler in CarPlayUtils.hostCache. Each broadcast passes a chain of
 * early exits: unknown actions, a missing device, LE links, unreadable name or address, and
 * non-matching devices. Disconnects are also dropped while BluetoothProfiles.verifiedUntil holds
 * an unexpired deadline for the address. The shared lastIgnoredDisconnectTime throttles logging of
 * those drops.
 */
package io.github.alletro.autowake

import app.bluetooth2.CarPlayUtils
import app.iap2.BluetoothIap2Service
import app.bluetooth.discovery.BluetoothProfiles
import app.prefs.SettingsStore
import io.github.alletro.session.SessionManager
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.Locale

// CarBluetoothReceiver：监听经典蓝牙 ACL 连接/断开，把目标车机的事件转交会话层。
// 忽略 LE 链路、非车机设备，以及 iAP2 建链时主动断开音频配置文件引起的 ACL 断开。
class CarBluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val isConnect = when (action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> true
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> false
            else -> return
        }
        val appContext = context.applicationContext
        // 未开启蓝牙自动连接时，只在已有车机连接时处理事件。
        if (!SettingsStore.isAutoConnectOnBt && !SessionManager.isConnected()) return

        val device: BluetoothDevice? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            }
        if (device == null) {
            Log.i("CarBluetoothReceiver", "ACL 广播缺少 EXTRA_DEVICE——放弃")
            return
        }
        val transport = intent.getIntExtra(
            BluetoothDevice.EXTRA_TRANSPORT,
            BluetoothDevice.TRANSPORT_AUTO,
        )
        // Reading the type can throw, so a failure yields null and only the transport decides the
        // LE check.
        val t = try { device.type } catch (t: Throwable) { null }
        if (transport == BluetoothDevice.TRANSPORT_LE ||
            t == BluetoothDevice.DEVICE_TYPE_LE) {
            Log.i("CarBluetoothReceiver", "忽略 LE ACL：数字钥匙/近场连接不触发或结束 CarPlay")
        } else {
            // 未授予 BLUETOOTH_CONNECT 时读取 address/name 可能抛异常，按取不到处理
            val addr = try {
                device.address
            } catch (t: Throwable) {
                null
            }
            val btName = try {
                device.name
            } catch (t: Throwable) {
                null
            }
            // A null address, this one fixed address, or a null name ends handling here, so btName
            // is non-null below.
            if (addr == null || addr.equals("02:00:00:00:00:00", ignoreCase = true) ||
                btName == null
            ) {
                Log.i(
                    "CarBluetoothReceiver",
                    "拿不到蓝牙 name/address（缺 BLUETOOTH_CONNECT？）——放弃",
                )
            } else {
            val targetAddr = SettingsStore.targetCarMac
            val isTargetMac = SettingsStore.isPairedCar(addr)

            // 已配对且声明了 iAP2 无线 UUID 的设备视为车机。
            val isWirelessPaired = device.bondState == BluetoothDevice.BOND_BONDED &&
                    try { device.uuids?.any { it.uuid == BluetoothIap2Service.wirelessUuid } == true } catch (t: Throwable) { null } == true
            // 设置了目标车机地址时只认这一台；否则接受已配对车机、iAP2 无线设备或名称含品牌关键字的设备。
            val isMatch = if (!targetAddr.isNullOrBlank()) {
                // Example: with a target set to one car's address, a second paired car with "BMW"
                // in its name is still ignored, since isTargetMac and the name check are skipped.
                targetAddr.equals(addr, ignoreCase = true)
            } else {
                isTargetMac || isWirelessPaired || listOf("BMW", "MINI", "宝马").any { s -> btName.contains(s, ignoreCase = true) }
            }

            if (!isMatch) {
                Log.i(
                    "CarBluetoothReceiver",
                    "忽略非车机蓝牙 $btName（$addr）",
                )
            } else {
            // 断开发生在该地址的已验证期限内时，视为 iAP2 建链主动断开音频配置文件，而非车机离开。
            if (!isConnect) {
                val key = addr.uppercase(Locale.US)
                val verifiedAt = BluetoothProfiles.verifiedUntil[key]
                val justVerified = verifiedAt != null && run {
                    // An expired deadline is removed when read and counts as not verified. A
                    // deadline still in the future suppresses the disconnect.
                    if (SystemClock.elapsedRealtime() > verifiedAt) { BluetoothProfiles.verifiedUntil.remove(key); false } else true
                }
                if (justVerified) {
                    val nowMs = SystemClock.elapsedRealtime()
                    // 30 秒内只记一次日志
                    if (nowMs - lastIgnoredDisconnectTime > 30_000L) {
                        lastIgnoredDisconnectTime = nowMs
                        Log.i("CarBluetoothReceiver",
                            "忽略 ACL 断开（$btName）：iAP2 建链主动断开音频配置文件所致，不按「下车」处理")
                    }
                    return
                }
            }
            // 未开启自动连接时不处理连接事件，只转交断开事件。
            if (!SettingsStore.isAutoConnectOnBt && isConnect) return
            val handler = CarPlayUtils.hostCache
            if (handler == null) {
                Log.i("CarBluetoothReceiver", "AutoStart.handler 未注入——放弃")
                return
            }
            // A failure in the handler is caught and logged, so the exception does not escape
            // onReceive.
            runCatching { handler.invoke(appContext, device, isConnect) }.onFailure { t ->
                Log.e("CarBluetoothReceiver", "转交会话层失败（${t.javaClass.simpleName}: ${t.message}）——若是 FGS 启动受限，请授予「显示在其他应用上层」或手动打开 App 连一次")
            }
            }
            }
        }
    }

    companion object {
        /** 最近一次记录“忽略 ACL 断开”日志的时间，用于降低重复 INFO 日志刷屏。 */
        @JvmField
        @Volatile
        var lastIgnoredDisconnectTime = 0L
    }
}
