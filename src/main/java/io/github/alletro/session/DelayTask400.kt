/*
 * Suspends the calling coroutine for 400 ms and does nothing else.
 */
package io.github.alletro.session

import kotlinx.coroutines.delay

class DelayTask400 : suspend () -> Unit {
    override suspend fun invoke() {
        delay(400)
    }
}
