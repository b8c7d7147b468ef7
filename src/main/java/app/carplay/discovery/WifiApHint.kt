/*
 * Holds one parsed scan entry, and findHint prefers the smallest ageSeconds.
 */
package app.carplay.discovery

data class WifiApHint(
    val bssid: String,
    val frequency: Int,
    val ageSeconds: Double
) {
    companion object {
        /**
         * Shared instance, since HintResolver holds no state.
         */
        val resolver = HintResolver()
        val RegexPattern: Regex =
            Regex("^\\s*([0-9a-fA-F:]{17})\\s+(\\d+)\\s+(-?\\d+)\\s+([0-9.]+)\\s+(.*?)\\s{2,}\\[.*$")
    }
}
