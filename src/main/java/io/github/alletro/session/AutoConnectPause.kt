/*
 * Holds a ten-minute pause on automatic session starts after a manual stop. begin sets two
 * deadlines: one on the elapsed clock, tied to the boot count, and one on the wall clock.
 * remainingMs uses the deadline that is valid for the current boot and ends the pause once it has
 * run out. restore reads a saved pause from settings, and end clears the pause, its saved value
 * and the wake alarm, then hands the car endpoint back to the Bluetooth transport.
 */
package io.github.alletro.session

import android.os.SystemClock
import app.bluetooth2.PacketUtils
import app.prefs.SettingsStore

/**
 * 手动停止后的自动建链暂停（10 分钟）：暂停期间自动启动（车机蓝牙、关联车机、自动模式、Wi-Fi 恢复）
 * 不开始会话。暂停存于设置 automatic_connection_pause（"开机次数|elapsed 截止|墙钟截止"，
 * [PacketUtils.savePausePeriod]），进程重启后由 [restore] 读回；手动启动或期满（恢复闹钟响时）解除。
 */
class AutoConnectPause {
    /** 当前的暂停；没有暂停时为 null。 */
    @Volatile
    var current: AutomaticPause? = null

    /** 从现在起暂停 10 分钟。 */
    fun begin() {
        // Without a context the boot count is -1. remainingMs then uses the wall-clock deadline,
        // unless getBootCount also returns -1.
        val boot = SessionManager.appContext?.let { PacketUtils.getBootCount(it) } ?: -1
        current = AutomaticPause(SystemClock.elapsedRealtime() + PAUSE_MS, boot, System.currentTimeMillis() + PAUSE_MS)
    }

    /** 进程启动时读回保存的暂停。 */
    fun restore() {
        val parts = SettingsStore.requirePrefs().getString(KEY, null)?.split('|')?.mapNotNull { it.toLongOrNull() }
        // The saved order is boot|elapsed|wall, mapped to AutomaticPause(elapsed, boot, wall).
        // Non-numeric parts drop out, so fewer or more than three numbers means no pause.
        current = parts?.takeIf { it.size == 3 }?.let { AutomaticPause(it[1], it[0].toInt(), it[2]) }
    }

    /** 暂停还剩的毫秒数；没有暂停时为 0，期满时解除暂停。 */
    fun remainingMs(): Long {
        // No pause means 0, and nothing else is touched.
        val pause = current ?: return 0L
        val context = SessionManager.appContext
        // The elapsed deadline holds within the boot that saved it; after a reboot the wall-clock one does.
        val left = if (context == null || pause.boot == PacketUtils.getBootCount(context)) {
            pause.elapsedDeadline - SystemClock.elapsedRealtime()
        } else {
            pause.wallDeadline - System.currentTimeMillis()
        }
        // For example, with a deadline 600,000 ms ahead, checking 599,000 ms later leaves 1,000.
        // At or after the deadline, the pause ends here and 0 is returned.
        if (left > 0L) return left
        end("暂停期满")
        return 0L
    }

    /** 解除暂停：删掉保存的暂停与恢复闹钟，蓝牙 iAP2 传输重新交出车机端点。 */
    fun end(reason: String) {
        // A second end does nothing. Without a context, only the in-memory pause is cleared.
        if (current == null) return
        current = null
        val context = SessionManager.appContext ?: return
        SettingsStore.requirePrefs().edit().remove(KEY).apply()
        // A delay of 0 clears the wake alarm that was set for the pause's end.
        PacketUtils.scheduleWakeAlarm(context, 0L)
        // Reopens the transport's pauseSessions gate and attaches a fresh EndpointUpdate bound to
        // the current attempt.
        SessionManager.transport?.let { transport ->
            transport.session?.setGate("pauseSessions", true, false)
            transport.listener = EndpointUpdate(transport, SessionManager.attempt)
        }
        SessionManager.log("AUTO: 自动建链暂停解除（$reason）")
    }

    private companion object {
        const val KEY = "automatic_connection_pause"
        /**
         * 10 × 60 × 1000 = 600,000 ms.
         */
        const val PAUSE_MS = 10 * 60 * 1000L
    }
}
