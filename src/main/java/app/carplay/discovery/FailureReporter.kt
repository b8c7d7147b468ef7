/*
 * Turns WifiManager local-only connection failure callbacks into diagnostic log lines. It ignores
 * callbacks that arrive while inactive or that carry another specifier.
 */
package app.carplay.discovery

import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier

internal class FailureReporter(
    private val active: () -> Boolean,
    private val expectedSpecifier: WifiNetworkSpecifier?,
    private val reporter: WifiDiagnostics
) : WifiManager.LocalOnlyConnectionFailureListener {
    override fun onConnectionFailed(
        failed: WifiNetworkSpecifier,
        failureCode: Int
    ) {
        if (!active()) {
            return
        }
        // The check uses equals, so a null expected specifier matches no callback.
        if (failed != expectedSpecifier) {
            return
        }
        // An unlisted code logs as unknown, and the raw code is still logged.
        val reason = when (failureCode) {
            1 -> "association"
            2 -> "authentication"
            4 -> "ap_not_found"
            5 -> "ap_no_response"
            3 -> "ip_provisioning"
            6 -> "user_reject"
            else -> "unknown"
        }
        reporter.log("framework_failure=$reason code=$failureCode")
    }
}
