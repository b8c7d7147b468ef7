package io.github.alletro.session

import kotlinx.coroutines.CompletableDeferred

/**
 * A one-shot cancel signal: under the token's lock, tryCancel sets both flags and completes
 * cancelJob with the detail unless closed is set.
 */
class CancelToken {
    @Volatile private var cancelled = false
    @Volatile var cancelRequested = false
    var closed = false
    val cancelJob = CompletableDeferred<String>()

    val isCancelled: Boolean
        get() = cancelled

    /**
     * Returns false only when closed; a repeat call still returns true, but cancelJob keeps the
     * first detail since complete succeeds once.
     */
    fun tryCancel(detail: String): Boolean = synchronized(this) {
        if (closed) return false
        cancelled = true
        cancelRequested = true
        cancelJob.complete(detail)
        true
    }
}
