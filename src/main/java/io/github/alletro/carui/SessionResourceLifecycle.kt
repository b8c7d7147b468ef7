/*
 * Guards one shared resource with generation tickets. A caller reads ticket(), later passes it to
 * start(), and retire() invalidates all earlier tickets. start() and stop() run under one mutex,
 * so creation and cleanup never overlap.
 */
package io.github.alletro.carui

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicLong

internal class SessionResourceLifecycle {
    private val generation = AtomicLong()
    private val changes = Mutex()
    /**
     * Ticket whose start() last began creating the resource; -1 means no owner.
     */
    private var owner = -1L

    fun isCurrent(ticket: Long): Boolean = ticket == generation.get()
    fun retire(): Long = generation.incrementAndGet()

    suspend fun <T> start(
        ticket: Long,
        current: () -> Boolean,
        cleanup: suspend () -> Unit,
        create: suspend () -> T
    ): T? = changes.withLock {
        if (!isCurrent(ticket) || !current()) return@withLock null
        if (owner != ticket) cleanup()
        owner = ticket
        try {
            val value = create()
            // retire() does not take the mutex, so the ticket can go stale while create() runs.
            if (isCurrent(ticket) && current()) return@withLock value
            cleanup(); owner = -1L; null
        } catch (error: Throwable) {
            // Release the half-created resource even if the caller is being cancelled.
            withContext(NonCancellable) { cleanup() }
            owner = -1L
            throw error
        }
    }

    suspend fun stop(retired: Long, cleanup: suspend () -> Unit) = changes.withLock {
        // retired is a value from retire(); e.g. owner 3 and retired 4 cleans up, but a later
        // start() with ticket 4 leaves owner 4 untouched.
        if (owner < retired) { cleanup(); owner = -1L }
    }

    fun ticket(): Long = generation.get()
}
