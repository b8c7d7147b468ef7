package io.github.alletro.spike

/**
 * Runs owned rollback actions in reverse registration order, rejects registration after close,
 * and closes only once.
 */
internal class PlaybackCaptureCleanup {
    private var released = false
    private val actions = ArrayDeque<() -> Unit>()

    @Synchronized
    fun own(close: () -> Unit) {
        if (released) {
            // A registration after close is rolled back at once, then rejected with an exception.
            runCatching { close.invoke() }
            error("capture startup already retired")
        }
        // addFirst makes close() run the newest action first.
        actions.addFirst(close)
    }

    fun close() {
        val pending: List<() -> Unit>
        synchronized(this) {
            if (released) return
            released = true
            // Actions run outside the lock, and one failing does not stop the rest.
            pending = actions.toList()
            actions.clear()
        }
        for (close in pending) {
            runCatching { close.invoke() }
        }
    }
}
