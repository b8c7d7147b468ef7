/*
 * Waits at most 5 seconds for the given job and continues even on timeout. Then, under the session
 * mutex, it stops the session through the live or the idle path depending on its current state.
 */
package io.github.alletro.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class SessionStopTask(
    private val job: Job?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withTimeoutOrNull(5_000L, TimeoutWaitTask(job))
        SessionManager.mutex.withLock {
            if (SessionManager.isSessionLive()) {
                SessionManager.stopLiveSession()
            } else {
                SessionManager.stopIdleSession()
            }
        }
    }
}
