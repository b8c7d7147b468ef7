/*
 * Turns auto-connect on Bluetooth on or off for one session. Under the session mutex it drops
 * stale requests and refuses to enable while startup readiness reports blockers. It then saves the
 * flag to preferences, starts or tears down auto-connect, and refreshes observation. The session
 * refresh runs only after the lock is released.
 */
package io.github.alletro.session

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import app.bluetooth2.CompanionHelper
import app.prefs.ObservationManager
import app.prefs.SettingsStore

class AutoConnectToggleTask(
    private val sessionId: Long,
    private val enabled: Boolean,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SessionManager.mutex.withLock {
            // A newer session counter value means this toggle is stale, so nothing is saved or
            // changed.
            if (sessionId != SessionManager.sessionCounter.get()) return
            if (enabled) {
                val blockers = DeviceSession.read(context, SessionManager.sessionState.value).startupReadiness.blockingItems
                // Enabling stops here and logs the blockers joined into one line; disabling never
                // runs this check.
                if (blockers.isNotEmpty()) {
                    SessionManager.log("STARTUP: 无法开启自动上车连接：${blockers.joinToString("；")}")
                    return
                }
            }
            SettingsStore.requirePrefs().edit()
                .putBoolean("auto_connect_on_bt", enabled)
                .apply()
            if (enabled) {
                SessionManager.triggerAutoConnect(context, "用户开启自动连接")
            } else {
                CompanionHelper.refreshObservation(context)
                SessionManager.cancelAutoConnect()
                SessionManager.autoConnectJob?.cancel()
                SessionManager.autoConnectJob = null
            }
            ObservationManager.refresh()
        }
        SessionManager.refresh(context)
    }
}
