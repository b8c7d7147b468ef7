/*
 * Tears down the current Wi-Fi session after its network is lost, holding SessionManager.mutex. It
 * does nothing when another callback or network has since become active. Otherwise it closes the
 * endpoint bound to the watched network, cancels the probe job and waits for it, then posts a
 * disconnect notice.
 */
package io.github.alletro.session

import android.net.Network
import app.prefs.SettingsStore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal class NetworkLossHandler(
    private val callback: WifiNetworkCallback,
    private val lostNetwork: Network,
    private val watchedNetwork: Network
) {
    suspend fun run() {
        // The session check and the teardown run under the session mutex as one step against other holders
        // of the lock.
        SessionManager.mutex.withLock {
            when {
                // A different active callback or network means this loss belongs to an older
                // session, so it is ignored.
                SessionManager.activeCallback !== callback ||
                    SessionManager.activeNetwork != lostNetwork -> Unit
                else -> {
                    SessionManager.endpointInfo?.let { endpoint ->
                        if (endpoint.network == watchedNetwork) {
                            endpoint.close()
                        }
                    }
                    val probeTask = SessionManager.probeJob
                    probeTask?.cancel()
                    // Waits at most 5 s for the cancelled probe to finish; on timeout it carries
                    // on, still holding the mutex.
                    withTimeoutOrNull(5_000L) {
                        probeTask?.join()
                    }
                    val autoConnectOnBt = SettingsStore.isAutoConnectOnBt
                    val hasPendingBytes = SessionManager.pendingBytes() > 0L
                    // The second argument is true only when auto-connect over Bluetooth is on and
                    // pendingBytes() is zero; with the setting on and 10 bytes pending it is
                    // false.
                    SessionManager.postNotice(
                        "已知车机 Wi-Fi 已断开",
                        autoConnectOnBt && !hasPendingBytes,
                        false
                    )
                }
            }
        }
    }
}
