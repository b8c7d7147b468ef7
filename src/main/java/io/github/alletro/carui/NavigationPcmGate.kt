/*
 * accept drives all state transitions. close stops the sink and rejects input until reset. Every
 * public method is @Synchronized, so sink callbacks run while the gate's lock is held.
 */
package io.github.alletro.carui

/**
 * 把已解码的导航 PCM 分块整理成会话：遇到非零样本时启动 sink，并先补发缓存的静音前导
 * （只保留最近 50 ms 内、最多 11520 个样本）；静默达到 silenceMs 后停止 sink。
 */
class NavigationPcmGate(
    private val sink: Sink,
    private val silenceMs: Long = 400L,
) {
    interface Sink {
        fun start()
        fun pcm(samples: ShortArray)
        fun stop()
    }

    data class Quiet(val at: Long, val pcm: ShortArray)

    private var active = false
    private var lastSound = 0L
    private var lastTime: Long? = null
    private val preroll = ArrayDeque<Quiet>()
    private var buffered = 0
    private var closed = false

    init {
        // A zero or negative silenceMs throws IllegalArgumentException.
        require(silenceMs > 0L)
    }

    @Synchronized
    fun accept(pcm: ShortArray, nowMillis: Long) {
        if (closed || pcm.isEmpty()) return
        // If the clock goes backwards, the session ends and queued quiet audio is discarded
        // instead of being replayed.
        if (lastTime?.let { nowMillis < it } == true) {
            end()
            clearPreroll()
        }
        lastTime = nowMillis
        // Silence is measured from the last non-zero chunk, before this chunk is examined. For
        // example, with silenceMs 400 and lastSound 1000, a chunk at 1400 stops the sink, and a
        // loud chunk then starts a new session.
        if (active && elapsed(nowMillis, lastSound) >= silenceMs) end()
        // A chunk queued at 100 is dropped at now=151 but kept at 150, because the test is
        // strictly greater than 50.
        while ((preroll.firstOrNull()?.let { elapsed(nowMillis, it.at) > 50L } == true)) {
            buffered -= preroll.removeFirst().pcm.size
        }

        if (pcm.any { it != 0.toShort() }) {
            if (!active) {
                active = true
                sink.start()
                // The preroll replays oldest first, right after start and before the current
                // chunk.
                preroll.forEach { sink.pcm(it.pcm) }
                clearPreroll()
            }
            lastSound = nowMillis
            sink.pcm(pcm)
            return
        }

        // While active, silent chunks still pass through until the silence timeout ends the
        // session.
        if (active) {
            sink.pcm(pcm)
            return
        }
        // A chunk longer than 11520 samples keeps only its last 11520 samples. Copying keeps the
        // queue independent of the caller's array.
        preroll.addLast(Quiet(nowMillis, if (pcm.size > 720 * 16) pcm.copyOfRange(pcm.size - 720 * 16, pcm.size) else pcm.copyOf()))
        buffered += preroll.last().pcm.size
        // This trims the oldest samples. For example, with 11520 buffered, adding 1000 gives
        // 12520. Removing a 3000-sample head leaves 9520, so from = 3000 − 2000 = 1000, its last
        // 2000 samples are re-added, and the total is back to 11520.
        while (buffered > 720 * 16) {
            val dropped = preroll.removeFirst()
            buffered -= dropped.pcm.size
            val from = (dropped.pcm.size - (720 * 16 - buffered)).coerceAtLeast(0)
            if (from < dropped.pcm.size) {
                val retained = dropped.pcm.copyOfRange(from, dropped.pcm.size)
                preroll.addFirst(Quiet(dropped.at, retained))
                buffered += retained.size
            }
        }
    }

    @Synchronized
    fun close() {
        end()
        closed = true
        clearPreroll()
        lastTime = null
    }

    @Synchronized
    fun reset() {
        // close already stops the sink and clears the preroll and clock, so reopening only needs
        // to clear `closed`.
        close()
        closed = false
    }

    private fun end() {
        if (active) {
            active = false
            sink.stop()
        }
    }

    private fun clearPreroll() {
        preroll.clear()
        buffered = 0
    }

    /**
     * A negative difference, whether from time going backwards or from overflow, becomes
     * Long.MAX_VALUE, so it counts as fully elapsed.
     */
    private fun elapsed(now: Long, before: Long): Long = (now - before)
        .takeIf { now >= before && it >= 0L }
        ?: Long.MAX_VALUE
}
