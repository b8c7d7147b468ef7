/*
 * Suspends until the channel delivers one element and returns it. On a closed channel, receive
 * throws instead.
 */
package io.github.alletro.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel

class DelayedStartTask(
    private val task: ReceiveChannel<*>
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = task.receive()
}
