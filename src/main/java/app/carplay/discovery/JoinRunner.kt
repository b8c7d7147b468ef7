package app.carplay.discovery

import android.os.SystemClock
import shizuku.shell.ShizukuTools

internal class JoinRunner(
    private val name: String,
    private val clock: () -> Long,
) {
    /**
     * Scans are started by a shell command allowed 3 seconds, and elapsed realtime serves as the
     * wall clock.
     */
    suspend fun run(): Any =
        ApHint.resolver.resolve(
            name = name,
            clock = clock,
            requestFreshScan = ScanResultsCoroutine(1, null),
            triggerScan = suspend { ShizukuTools.execSuspend("cmd wifi start-scan", 3_000L) },
            wallClock = SystemClock::elapsedRealtime,
        )
}
