/*
 * Condenses location and network dump text into one-line summaries. location reads only the gps
 * provider section, up to the GNSS_KPI_START marker, and turns the elapsed time of the last fix
 * into an age relative to now.
 */
package io.github.alletro.carui

internal object MapDiagnosticText {
    private fun durationMillis(text: String): Long? {
        val parts = Regex("""(\d+)(ms|d|h|m|s)""").findAll(text).toList()
        // The tokens must cover the whole text; "1h2m3s450ms" becomes 3,723,450.
        if (parts.joinToString("") { it.value } != text) return null
        // Overflow from addExact or multiplyExact is caught and gives null.
        return runCatching {
            parts.fold(0L) { total, part ->
                Math.addExact(total, Math.multiplyExact(part.groupValues[1].toLong(),
                    when (part.groupValues[2]) {
                        "d" -> 86_400_000L
                        "h" -> 3_600_000L
                        "m" -> 60_000L
                        "s" -> 1_000L
                        else -> 1L
                    }
                ))
            }
        }.getOrNull()
    }

    fun location(text: String, pkg: String, now: Long): String {
        val gps = text.substringAfter("    gps provider:", "").substringBefore("GNSS_KPI_START")
        val last = gps.lineSequence().firstOrNull { "last location=Location[gps " in it }
        val acc = last?.let { Regex("""hAcc=([0-9.]+)""").find(it)?.groupValues?.get(1) } ?: "unknown"
        // Requires whitespace after the duration, so a trailing unit cannot be cut off.
        val fixMs = last?.let { Regex("""et=\+((?:\d+(?:ms|[dhms]))+)(?=\s)""").find(it)?.groupValues?.get(1) }
            ?.let(::durationMillis)?.takeIf { it <= now }
        val fixAge = fixMs?.let { ((now - it) / 1000).toString() } ?: "unknown"
        val enabled = Regex("""enabled=(true|false)""").find(gps)?.groupValues?.get(1) ?: "unknown"
        val started = Regex("""mStarted=(true|false)""").find(gps)?.groupValues?.get(1) ?: "unknown"
        // Counts the lines before "Historical Records" that mention the package as active
        // listeners.
        val pkgLines = text.substringBefore("Historical Records").lineSequence().filter { pkg in it }.toList()
        val high = pkgLines.any { "HIGH_ACCURACY" in it }
        return "gpsEnabled=$enabled gpsStarted=$started accuracyM=$acc fixAgeS=$fixAge mapListeners=${pkgLines.size} mapHighAccuracyRequest=$high (bounded snapshot)"
    }

    fun systemDefault(text: String): String =
        Regex("""Active default network: (\d+|none)""").find(text)?.groupValues?.get(1) ?: "unknown"
}
