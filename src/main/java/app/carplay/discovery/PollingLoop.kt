package app.carplay.discovery

import app.bluetooth2.PacketUtils
import kotlinx.coroutines.delay

// Repeats the lookup, sleeping at most 200 ms between tries, until it yields a hint or the window has elapsed.
@Suppress("UNCHECKED_CAST")
internal tailrec suspend fun <T> pollingLoop(
    clock: () -> Long,
    startTime: Long,
    windowMillis: Long,
    targetSupplier: () -> Any?,
    checker: suspend () -> T?
): T? {
    val hint = PacketUtils.awaitWifiRequest({ targetSupplier() == true }, checker) as T?
    if (hint != null || clock() - startTime >= windowMillis) {
        return hint
    }
    // Clamp the nap so the last try lands at the window edge; 2400 ms window with 2300 elapsed
    // sleeps 100 ms.
    val sleepMillis = minOf(200L, windowMillis - (clock() - startTime))
    delay(sleepMillis)
    // Tail call keeps the stack flat across repeated tries.
    return pollingLoop(clock, startTime, windowMillis, targetSupplier, checker)
}
