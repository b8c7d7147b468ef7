/*
 * Suspends until the given job completes, and returns null at once when there is no job.
 */
package io.github.alletro.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class TimeoutWaitTask(
    private val job: Job?
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? = job?.join()
}
