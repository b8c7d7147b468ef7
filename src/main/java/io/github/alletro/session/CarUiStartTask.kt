/*
 * Starts the car UI caster only while this attempt is still running, active and current. It logs
 * either the start result or the caught exception's class and message. Only when the caster then
 * reports running does it record the UI-started detail and connect the HUD link.
 */
package io.github.alletro.session

import android.content.Context
import app.navigation.HudLinkHost
import io.github.alletro.carui.CarUiCaster
import kotlinx.coroutines.CoroutineScope

class CarUiStartTask(
    private val sessionId: Long,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!SessionManager.running.get() ||
            !SessionManager.active ||
            SessionManager.currentAttempt != sessionId
        ) return
        val result = runCatching {
            CarUiCaster.start(context, IsCurrentSession(sessionId))
        }.getOrElse { "启动失败: ${it.javaClass.simpleName}: ${it.message}" }
        SessionManager.log("CARUI: $result")
        if (CarUiCaster.running) {
            SessionManager.tracker.recordDetail(sessionId, SessionKey.UI_STARTED)
            HudLinkHost.connect(context, false)
        }
    }
}
