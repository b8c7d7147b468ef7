/*
 * Logs two delayed loss snapshots for one network through WifiDiagnostics, suspending the calling
 * coroutine for about three seconds in total.
 */
package app.carplay.discovery

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.delay

// Takes snapshots one and three seconds after the call.
internal suspend fun delayedRetry(
    reporter: WifiDiagnostics,
    connectivityManager: ConnectivityManager,
    network: Network
) {
    delay(1000L)
    reporter.logLossSnapshot(connectivityManager, network, "after_1s")
    delay(2000L)
    reporter.logLossSnapshot(connectivityManager, network, "after_3s")
}
