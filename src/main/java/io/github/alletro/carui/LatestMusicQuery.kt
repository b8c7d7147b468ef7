/*
 * Runs read-then-apply requests on a background executor and lets only the newest submission's
 * result or failure through. Each submit or invalidate bumps a shared revision counter. A task
 * compares its captured generation before reading, after reading and again inside deliver, so
 * stale work stops as early as possible.
 */
package io.github.alletro.carui

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/** 单线程后台读取通道：默认执行器一次只保留一个待执行查询，只交付最新一次提交的结果。 */
class LatestMusicQuery<T>(
    name: String,
    private val deliver: (() -> Unit) -> Unit,
    private val failed: (Exception) -> Unit,
    private val worker: Executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue<Runnable>(1),
        { runnable -> Thread(runnable, name).apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    ),
) {
    private val revision = AtomicLong()

    // Bumping the revision without submitting stops delivery for every earlier queued or running
    // read.
    fun invalidate() {
        revision.incrementAndGet()
    }

    fun submit(read: () -> T, apply: (T?) -> Unit) {
        // Example: A runs with generation 1, B waits in the single queue slot with 2, and then C
        // takes 3. The default executor drops B, and A's result fails its generation check.
        val generation = revision.incrementAndGet()
        worker.execute {
            if (generation != revision.get()) {
                return@execute
            }
            val result = try {
                read()
            } catch (e: Exception) {
                if (generation == revision.get()) {
                    // Only a still-current request reports its exception, and failed runs on the
                    // executor's thread rather than through deliver.
                    failed(e)
                }
                return@execute
            }
            if (generation != revision.get()) {
                return@execute
            }
            // 交付时再核对一次，期间已有新提交则丢弃这次结果
            deliver {
                if (generation == revision.get()) {
                    apply(result)
                }
            }
        }
    }
}
