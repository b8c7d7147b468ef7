/*
 * Forwards the session id and device id to the manager's session start, always passing the
 * application context of the supplied context.
 */
package io.github.alletro.session

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class StartSessionTask(
    private val sessionId: Long,
    private val context: Context,
    private val deviceId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SessionManager.startSession(
            sessionId,
            context.applicationContext,
            deviceId
        )
    }
}
