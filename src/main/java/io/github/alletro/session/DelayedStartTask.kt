package io.github.alletro.session

import d2.g_2
import kotlinx.coroutines.CoroutineScope

/**
 * Lets the call run as a coroutine block; its result is passed through unchanged.
 */
class DelayedStartTask(
    private val task: g_2
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = task.r()
}
