/*
 * Re-applies the auto-connect setting while holding SessionManager.mutex, so it cannot interleave
 * with StopSessionCoroutine's stop sequence. After SessionManager.prepare, it returns early in two
 * cases: when auto-connect is on and sessions are already counted, or when MathUtil.reason reports
 * unmet startup conditions. Otherwise it starts or stops auto observation to match the setting and
 * refreshes companion observation and the music notification listener. It then keeps, starts
 * listening or stops the session.
 */
package io.github.alletro.session

import android.content.Context
import app.bluetooth2.CompanionHelper
import app.permission.MathUtil
import app.prefs.SettingsStore
import io.github.alletro.carui.MusicNotificationListener
import kotlinx.coroutines.sync.withLock

class AutoModeCoroutine(private val context: Context) {

    suspend fun start() {
        SessionManager.mutex.withLock {
            SessionManager.prepare(context)
            val shouldAutoConnect = SettingsStore.isAutoConnectOnBt

            // With auto-connect on and a nonzero activeCount, nothing is reconfigured. If that
            // count exists without an active session, the session is stopped before returning.
            if (shouldAutoConnect && SessionManager.activeCount() > 0) {
                if (!SessionManager.hasActiveSession()) {
                    SessionManager.stopSession()
                }
                return@withLock
            }
            if (SettingsStore.isAutoConnectOnBt) {
                val startupConditions = MathUtil.reason(context).unmetConditions()
                // Unmet conditions turn auto start off and are logged joined by "；". Observation
                // is left as it was.
                if (startupConditions.isNotEmpty()) {
                    SessionManager.setAutoStart(false)
                    SessionManager.log(
                        "STARTUP: 自动上车连接等待启动条件：" +
                                startupConditions.joinToString("；")
                    )
                    return@withLock
                }
            }
            if (SettingsStore.isAutoConnectOnBt) {
                SessionManager.startAutoObservation(context)
            } else {
                SessionManager.stopAutoObservation()
            }
            CompanionHelper.refreshObservation(context)
            MusicNotificationListener.sync(context)

            val autoConnect = SettingsStore.isAutoConnectOnBt
            // An active session wins over the setting, so disabled auto-connect leaves a live
            // session running.
            val action = when {
                SessionManager.hasActiveSession() -> AcceptRunnable.KEEP_SESSION
                autoConnect -> AcceptRunnable.START_LISTENING
                else -> AcceptRunnable.STOP_LISTENING
            }
            when (action) {
                AcceptRunnable.KEEP_SESSION -> {
                    SessionManager.refresh(context)
                    SessionManager.log(
                        "AUTO: 自动模式=${SettingsStore.isAutoConnectOnBt}；保留当前会话"
                    )
                }

                AcceptRunnable.START_LISTENING -> SessionManager.startListening()
                AcceptRunnable.STOP_LISTENING -> SessionManager.stopSession()
                AcceptRunnable.RESET_AUTO_START -> SessionManager.setAutoStart(true)
            }
        }
    }
}
