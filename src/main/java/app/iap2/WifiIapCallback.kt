/*
 * Adapts one session's callbacks by mode: 0 logs with the session id, 1 starts audio for an id,
 * and any other mode publishes vehicle status.
 */
package app.iap2

import app.headunit.BackgroundTask
import io.github.alletro.session.SessionManager

internal class WifiIapCallback(
    private val owner: WifiIapSession,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                val message = value as String
                SessionManager.appendLog("WIFI-IAP#${owner.sessionId}: $message")
            }
            1 -> {
                val id = value as Int
                SessionManager.startAudio(id, BackgroundTask(7, owner))
            }
            else -> {
                val status = value as Iap2VehicleStatus
                // Under the lock, status from a stopped or replaced session is dropped.
                synchronized(GlobalLock.lock) {
                    if (GlobalLock.activeSession === owner && !owner.stopped) {
                        GlobalLock.vehicleStatus.value = status
                    }
                }
            }
        }
    }
}
