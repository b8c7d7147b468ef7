/*
 * Finds the scan entry for an SSID and polls again if the first lookup finds nothing. resolve
 * tries findHint once. If that gives null, it calls starter and repeats the lookup through
 * pollingLoop for up to 2400 ms. findHint parses each line of the scanner text into hints and
 * returns the youngest one.
 */
package app.carplay.discovery

import app.iap2.PlatformProbe
import io.github.alletro.session.EndpointValidator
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
                    starter()
                    // This is passed to pollingLoop as its targetSupplier.
                    val strategy = PlatformProbe(10)
                    val startTime = clock2()

                    // A timeout gives null, and pollingLoop also stops by itself once clock2 shows
                    // 2400 ms have passed.
                    withTimeoutOrNull(2400L) {
                        pollingLoop(clock2, startTime, 2400L, strategy) { hintLookup(scanner, ssid, clock) }
                    }
                }
        } catch (e: CancellationException) {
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
            // The string that clock returns is used as the BSSID to match.
            val bssid = clock()
            if (ssid.isBlank()) {
                return null
            }
            // A BSSID whose first octet has its lowest bit set is not used as a match target.
            val normalized = NetworkUtils.normalizeBssid(bssid)
                ?.takeUnless { candidate ->
                    candidate.take(2).toInt(16) and 1 != 0
                }
            // If entries exist only for BSSID A, with ages 3 and 1, and nothing matches, the
            // single group gives the age-1 entry. Two distinct BSSIDs give null.
            val lines = dumpsys.lineSequence()
                .mapNotNull { EndpointValidator(ssid, 1)(it) as WifiApHint? }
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
