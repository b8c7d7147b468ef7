package io.github.alletro.spike

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Names the threads of one background executor by [kind] (3 Bluetooth guard, 4 iAP2 artwork,
 * 5 map HUD link); daemon threads, so none keeps the process alive.
 */
class NamedThreadFactory(private val kind: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread {
        val name = when (kind) {
            3 -> "alletro-bt-guard"
            4 -> "alletro-iap2-artwork"
            5 -> "alletro-hud-link"
            else -> "alletro-worker-$kind"
        }
        return Thread(runnable, "$name-${count.incrementAndGet()}").also { it.isDaemon = true }
    }
}
