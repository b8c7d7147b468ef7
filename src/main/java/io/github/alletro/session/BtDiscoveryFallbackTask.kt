/*
 * Runs Bluetooth auto-discovery as a fallback path to the car, supplying a readiness check on the
 * transport session and ctrl server, a pause condition, a logger and a handler for any discovered
 * transport.
 */
package io.github.alletro.session

import android.content.Context
import app.carplay.discovery.CarPlayCtrlServer
import app.bluetooth.discovery.BtAutoDiscovery
import app.iap2.TransportManager
import kotlinx.coroutines.CoroutineScope
import app.headunit2.HeadUnitProfile
import java.util.concurrent.CancellationException

class BtDiscoveryFallbackTask(
    private val context: Context,
    private val holder: TransportManager,
    private val server: CarPlayCtrlServer,
    private val mode: Int,
    private val profile: HeadUnitProfile,
    private val delayMs: Long,
) {
    suspend fun execute(scope: CoroutineScope) {
        try {
            BtAutoDiscovery.discover(
                context,
                SessionManager::networkKey,
                // Ready once the car's iAP2 link is up and the ctrl service is advertised.
                { holder.session?.isAcceptorReady() == true && server.registrationState.active },
                PauseCondition(holder, mode, server),
                SessionManager::log,
                DiscoveredTransportHandler(profile, delayMs, holder, scope),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops, while any other
            // failure is only logged and the existing connection flow carries on.
            throw e
        } catch (e: Exception) {
            SessionManager.logMessage("BT-DISCOVERY: 可发现兜底失败：${e.message}，保留原连接流程")
        }
    }
}
