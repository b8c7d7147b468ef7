/*
 * Restarts the local CarWith entry for one attempt and logs the result. It does so only when an
 * app context exists, the manager is running, the attempt is still current and the manager is
 * armed.
 */
package io.github.alletro.session

import kotlinx.coroutines.CoroutineScope

class CarWithRestartCheck(
    private val attempt: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val context = SessionManager.appContext ?: return
        if (!SessionManager.running.get() ||
            SessionManager.currentAttempt != attempt ||
            !SessionManager.armed
        ) {
            return
        }
        SessionManager.log("CARWITH-SIZE: 车机画布迟到，重新启动本机 CarWith 入口 attempt=$attempt")
        SessionManager.log("CARWITH-SIZE: ${SessionManager.restartCarWithEntry(attempt, context)}")
    }
}
