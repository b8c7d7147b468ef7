/*
 * Resolves an access point for one SSID through WifiApHint.resolver, wiring in scanning and the
 * elapsed-realtime clock.
 */
package app.carplay.discovery

import android.os.SystemClock
import shizuku.shell.ShizukuTools

internal class JoinRunner(
    private val name: String,
    private val clock: () -> Any?,
) {
    /**
     * The clock must yield a String or null, and null becomes an empty string; the scan start runs
     * as a shell command with a 3000 ms limit.
     */
    suspend fun run(): Any? =
        WifiApHint.resolver.resolve(
            ssid = name,
            clock = { clock() as String? ?: "" },
            scanner = ::ScanResultsCoroutine,
            starter = { ShizukuTools.execSuspend("cmd wifi start-scan", 3_000L) },
            clock2 = SystemClock::elapsedRealtime,
        )
}
