/*
 * Waits for the optional Job to finish; a null Job means no wait.
 */
package io.github.alletro.session

import kotlinx.coroutines.Job

class PendingSessionCoroutine(private val session: Job?) {

    suspend fun start() {
        session?.join()
    }
}
