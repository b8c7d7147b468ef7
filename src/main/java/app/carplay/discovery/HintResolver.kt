package app.carplay.discovery

import app.iap2.PlatformProbe
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

class HintResolver {
    suspend fun resolve(
        ssid: String,
        clock: () -> String,
        scanner: suspend () -> String,
        starter: suspend () -> Any?,
        clock2: () -> Long
    ): WifiApHint? {
        return try {
            findHint(scanner, ssid, clock)
                ?: run {
                    // A scan is started only after the cached results give no hint.
                    starter()
                    val strategy = PlatformProbe(10)
                    val startTime = clock2()

                    // This outer limit also cuts off a single hung lookup, which pollingLoop only
                    // checks between tries.
                    withTimeoutOrNull(2400L) {
                        pollingLoop(clock2, startTime, 2400L, strategy) { hintLookup(scanner, ssid, clock) }
                    }
                }
        } catch (e: CancellationException) {
            // Cancellation must propagate so timeouts and callers still stop; any other exception
            // yields null.
            throw e
        } catch (e: Exception) {
            null
        }
    }

    companion object {

        suspend fun findHint(
            scanner: suspend () -> String,
            ssid: String,
            clock: () -> String
        ): WifiApHint? {
            val dumpsys = scanner()
            val bssid = clock()
            // The scanner and clock have already been called even when this returns null.
            if (ssid.isBlank()) {
                return null
            }
            // A BSSID whose first octet has its lowest bit set is not used as a match target.
            val normalized = NetworkUtils.normalizeBssid(bssid)
                ?.takeUnless { candidate ->
                    candidate.take(2).toInt(16) and 1 != 0
                }
            // Lines the validator maps to null are dropped.
            val lines = dumpsys.lineSequence()
                .mapNotNull { line ->
                    // A line that fails to match, or names another vehicle in group 5, yields null.
                    val fields = WifiApHint.RegexPattern.matchEntire(line)
                        ?.groupValues
                        ?.takeIf { it[5] == ssid }
                        ?: return@mapNotNull null
                    // Multicast BSSIDs (low bit of the first octet set) are rejected.
                    val bssid = NetworkUtils.normalizeBssid(fields[1])
                        ?.takeIf { (it.take(2).toInt(16) and 1) == 0 }
                        ?: return@mapNotNull null
                    // 2400 to 7125 MHz spans the 2.4, 5 and 6 GHz bands.
                    val frequency = fields[2].toIntOrNull()
                        ?.takeIf { it in 2400..7125 } ?: return@mapNotNull null
                    // The age must lie between 0 and 30 inclusive.
                    val age = fields[4].toDoubleOrNull()
                        ?.takeIf { it.isFinite() && it in 0.0..30.0 } ?: return@mapNotNull null
                    WifiApHint(bssid, frequency, age)
                }
                .toList()
            // Without a match, fall back to the freshest entry when only one BSSID was seen.
            return lines.filter { scanEntry ->
                scanEntry.bssid == normalized
            }
                .minByOrNull(WifiApHint::ageSeconds) ?: lines
                .groupBy(WifiApHint::bssid)
                .values.singleOrNull()
                ?.minByOrNull(WifiApHint::ageSeconds)
        }
    }
}
