/*
 * Buffers up to eight PCM packets from a producer for a consumer that polls with a 40 ms timeout.
 * Once end or cancel sets ended, every later offer is refused. end lets the consumer drain what is
 * already queued, cancel also drops it, and drained reports when both have happened.
 */
package io.github.alletro.carui

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

internal class ExternalPcmQueue {
    private val packets = ArrayBlockingQueue<ByteArray>(8)

    @Volatile var ended: Boolean = false
        private set

    @Synchronized
    fun cancel() {
        ended = true
        packets.clear()
    }

    fun drained(): Boolean = ended && packets.isEmpty()

    @Synchronized
    fun end() {
        ended = true
    }

    // 只接受 16 kHz、非空、不超过 8192 字节且为偶数长度的 PCM 包
    @Synchronized
    fun offer(pcm: ByteArray, rate: Int): Boolean =
        !ended && rate == 16000 &&
            pcm.isNotEmpty() && pcm.size <= 8192 &&
            pcm.size % 2 == 0 && packets.offer(pcm.copyOf())

    @Throws(InterruptedException::class)
    fun poll(): ByteArray? = packets.poll(40, TimeUnit.MILLISECONDS)
}
