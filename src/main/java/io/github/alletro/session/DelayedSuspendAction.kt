/*
 * Suspends until the wrapped job completes; returns null when no job is given.
 */
package io.github.alletro.session

import kotlinx.coroutines.Job

internal class DelayedSuspendAction(
    private val action: Job?
) {
    suspend fun run(): Unit? {
        return action?.let { job ->
            job.join()
        }
    }
}
