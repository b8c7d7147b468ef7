/*
 * Clears stored pairing identity for one car address, or for all cars when the address is null,
 * and returns a user-facing message describing the outcome. The work runs under
 * SessionManager.sessionLock with the resetting flag set. It is refused while a session is
 * connected or when the address is not a MAC. Once the lock is taken, the finally block clears the
 * flag, unlocks and releases the session however the work ends.
 */
package io.github.alletro.session

import app.iap2.ManufacturerInfo
import kotlinx.coroutines.CoroutineScope
import app.bluetooth2.CompanionHelper
import settings.SettingsCache
import app.prefs.SettingsStore
import support.Bluetooth2LinkSession
import java.util.Locale
import java.util.regex.Pattern

class PairingResetTask(
    private val address: String?,
) : suspend (CoroutineScope) -> String {
    /** Run as a block, e.g. withContext(Dispatchers.IO, PairingResetTask(address)). */
    override suspend fun invoke(scope: CoroutineScope): String = execute(scope)

    suspend fun execute(scope: CoroutineScope): String {
        // Returns before taking the lock, so the finally block does not run in this case.
        val context = SessionManager.appContext ?: return "应用上下文未就绪，稍后再试"
        SessionManager.sessionLock.lock()
        try {
            if (SessionManager.isConnected()) return "请先断开连接，再重置配对身份"
            if (address != null) {
                // Only a colon-separated MAC address is accepted as a car address
                val normalized = address.trim().lowercase(Locale.ROOT)
                // For example " AA:BB:CC:DD:EE:FF " becomes "aa:bb:cc:dd:ee:ff", matches, and
                // gives "bt_aabbccddeeff", whereas "AABBCCDDEEFF" fails the pattern; the key is
                // used only for this check.
                val key = if (Pattern.compile("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}").matcher(normalized).matches()) {
                    "bt_" + normalized.replace(":", "")
                } else {
                    null
                }
                if (key == null) {
                    return "无效的车机地址，未清除配对信息"
                }
            }
            SessionManager.setResetting(true)
            return runCatching {
                // A null address cancels every link, removes all companion associations, clears
                // the cached manufacturer info and then unsets the target.
                if (address == null) {
                    Bluetooth2LinkSession.cancelAll(context, SessionManager::log)
                    CompanionHelper.disassociateAll(context)
                    synchronized(ManufacturerInfo) {
                        ManufacturerInfo.cachedName = null
                        ManufacturerInfo.deviceMac = null
                        ManufacturerInfo.cachedSerial = null
                    }
                    SessionManager.saveTarget(null, null)
                    "已清除全部配对身份与记录，目标车机已设为未指定"
                } else {
                    val mac = address.trim()
                    Bluetooth2LinkSession.cancel(context, mac, SessionManager::log)
                    SettingsCache.invalidate()
                    CompanionHelper.disassociateMac(context, mac)
                    // The cached manufacturer identity is cleared only when it belongs to the car
                    // being reset.
                    if (mac.equals(ManufacturerInfo.deviceMac, ignoreCase = true)) {
                        synchronized(ManufacturerInfo) {
                            ManufacturerInfo.cachedName = null
                            ManufacturerInfo.deviceMac = null
                            ManufacturerInfo.cachedSerial = null
                        }
                    }
                    // The target is compared and cleared under stateLock, and the result decides
                    // which message is returned.
                    val clearedSelectedTarget = synchronized(SessionManager.stateLock) {
                        if (SettingsStore.targetCarMac.equals(mac, ignoreCase = true)) {
                            SessionManager.saveTarget(null, null)
                            true
                        } else {
                            false
                        }
                    }
                    if (clearedSelectedTarget) {
                        "已清除该车机的配对身份与记录，目标车机已设为未指定"
                    } else {
                        "已清除该车机的配对身份与记录，当前目标车机保持不变"
                    }
                }
            }.getOrElse { e ->
                SessionManager.log("PAIR-RESET: 清理失败，保留目标选择：${e.message}")
                "重置失败，请重试：${e.message}"
            }
        } finally {
            // The early returns above also pass through here, so the flag is cleared even when it
            // was never set, and the lock is released before releaseSession runs.
            SessionManager.setResetting(false)
            SessionManager.sessionLock.unlock()
            SessionManager.releaseSession(context)
        }
    }
}
