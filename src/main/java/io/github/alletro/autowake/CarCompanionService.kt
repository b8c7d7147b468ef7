/*
 * Reacts to the companion device framework reporting an associated device. Five conditions must
 * all hold: a session is active, auto connect is on, the address equals the target car, no car is
 * connected and the 15 s debounce allows it. It then confirms the association and starts
 * AlleTroService in the foreground with a COMPANION action. The debounce state lives in
 * CompanionHelper's cachedId and cachedMac, shared under a lock on CompanionHelper. Disappearance
 * is only logged.
 */
package io.github.alletro.autowake

import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.companion.CompanionDeviceService
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.bluetooth2.CompanionHelper
import app.prefs.SettingsStore
import io.github.alletro.session.SessionManager

// CarCompanionService：
// 系统报告已关联的车机出现时，若自动连接已开启、地址与目标车机一致且当前未连接，
// 则在后台启动 AlleTroService 恢复连接。
class CarCompanionService : CompanionDeviceService() {
    override fun onDeviceAppeared(associationInfo: AssociationInfo) {
        val context = applicationContext
        // 加锁避免并发回调重复唤醒。
        synchronized(CompanionHelper) {
        if (!CompanionHelper.isCompanionSupported(context)) return
        if (!SessionManager.isSessionActive()) return

        val deviceMac = associationInfo.deviceMacAddress ?: return
        val addr = deviceMac.toString()

        // 去抖：同一地址 15 秒内只唤醒一次。
        val attentionMs = SystemClock.elapsedRealtime()
        var prev = CompanionHelper.cachedId
        // A different address discards the previous timestamp, so the debounce only applies to
        // repeat appearances of the same address.
        if (!addr.equals(CompanionHelper.cachedMac, ignoreCase = true)) {
            prev = null
        }

        val autoConnect = SettingsStore.isAutoConnectOnBt
        val targetMac = SettingsStore.targetCarMac
        val carConnected = SessionManager.isConnected()
        if (autoConnect && !targetMac.isNullOrBlank() && !addr.isBlank() &&
            targetMac.equals(addr, ignoreCase = true) &&
            !carConnected &&
            (prev == null || attentionMs - prev >= 15_000L)
        ) {
            // 确认该关联仍属于本应用且地址一致；查询失败按未通过处理。
            val verified = runCatching {
                val manager = context.getSystemService(CompanionDeviceManager::class.java)
                manager?.myAssociations.orEmpty().any { info ->
                    info.id == associationInfo.id &&
                        addr.equals(info.deviceMacAddress?.toString(), ignoreCase = true)
                }
            }.getOrDefault(false)
            // The timestamp and address are cached only after verification, so a rejected
            // appearance does not start a debounce window.
            if (verified) {
                CompanionHelper.cachedId = attentionMs
                CompanionHelper.cachedMac = addr
                SessionManager.log(
                    "COMPANION: 目标车机出现，恢复连接 addr=$addr association=${associationInfo.id}",
                )
                // 后台启动前台服务可能被系统拒绝，失败时只记录日志。
                runCatching {
                    val intent = Intent(context, AlleTroService::class.java)
                        .setAction("io.github.alletro.action.COMPANION")
                        .putExtra("io.github.alletro.extra.COMPANION_ADDRESS", addr)
                    ContextCompat.startForegroundService(context, intent)
                }.onFailure { t ->
                    SessionManager.log("COMPANION: 后台启动失败：${t.message}；可手动连接")
                }
            }
        }
    }
    }

    override fun onDeviceDisappeared(associationInfo: AssociationInfo) {
        SessionManager.log(
            "COMPANION: 设备不再可见 association=${associationInfo.id}，会话由现有链路判断",
        )
    }
}
