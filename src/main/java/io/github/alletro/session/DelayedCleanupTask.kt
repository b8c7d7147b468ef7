/*
 * Waits the given number of milliseconds and then refreshes the session manager. If the coroutine
 * is cancelled during the delay, the refresh is skipped.
 */
package io.github.alletro.session

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedCleanupTask(
    private val delayMs: Long,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMs)
        SessionManager.refresh(context)
    }
}
