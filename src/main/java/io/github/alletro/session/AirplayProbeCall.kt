package io.github.alletro.session

import android.net.Network

/**
 * Deferred call to the AirPlay host probe's stop check for [sessionId] on [network].
 */
internal class AirplayProbeCall(
    private val sessionId: Long,
    private val network: Network,
) : () -> Any? {
    /**
     * The captured sessionId and network are used only when this is invoked, not at construction.
     */
    override fun invoke() = SessionManager.probeHostsForAirplayStop(sessionId, network)
}
