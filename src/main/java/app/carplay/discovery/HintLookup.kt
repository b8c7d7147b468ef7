/*
 * Delegates to HintResolver.findHint, and resolve uses it as the polling checker.
 */
package app.carplay.discovery

internal suspend fun hintLookup(scanner: suspend () -> String, ssid: String, clock: () -> String) = HintResolver.findHint(scanner, ssid, clock)
