/*
 * Suspends until the given Job completes, or returns at once if it is null.
 */
package io.github.alletro.session

import kotlinx.coroutines.Job

class PendingSessionCancelCoroutine(private val session: Job?) {

    suspend fun start() {
        session?.join()
    }
}
