package io.github.alletro.session

import common.EndpointCache
import app.carplay.discovery.WifiApHint
import app.carplay.discovery.NetworkUtils
import app.prefs.SettingsStore

/**
 * Kind 0 clears the cached endpoint when it matches a failed [HostPort] for [vehicleId];
 * any other kind parses a scan line into a [WifiApHint] for [vehicleId].
 */
internal class EndpointValidator(
    @JvmField val vehicleId: String,
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    /**
     * Kind 0 always returns Unit; otherwise the result is a WifiApHint, or null when any field fails.
     */
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                val target = arg as HostPort
                val saved = SettingsStore.lastAirplayEndpoint
                val cached = EndpointCache.parse(saved, vehicleId, false)
                // The second read skips the clear if the setting was replaced after it was parsed.
                if (cached == Pair(target.host, target.port) && SettingsStore.lastAirplayEndpoint == saved) {
                    SettingsStore.lastAirplayEndpoint = ""
                    SessionManager.logMessage("ENDPOINT: 连接失败，失效当前车机缓存 $target；配对身份保留")
                }
                return Unit
            }
            else -> {
                val line = arg as String
                // A line that fails to match, or names another vehicle in group 5, yields null.
                val fields = WifiApHint.RegexPattern.matchEntire(line)
                    ?.groupValues
                    ?.takeIf { it[5] == vehicleId }
                    ?: return null
                // Multicast BSSIDs (low bit of the first octet set) are rejected.
                val bssid = NetworkUtils.normalizeBssid(fields[1])
                    ?.takeIf { (it.take(2).toInt(16) and 1) == 0 }
                    ?: return null
                // 2400 to 7125 MHz spans the 2.4, 5 and 6 GHz bands.
                val frequency = fields[2].toIntOrNull()
                    ?.takeIf { it in 2400..7125 } ?: return null
                // The age must lie between 0 and 30 inclusive.
                val age = fields[4].toDoubleOrNull()
                    ?.takeIf { it.isFinite() && it in 0.0..30.0 } ?: return null
                return WifiApHint(bssid, frequency, age)
            }
        }
    }
}
