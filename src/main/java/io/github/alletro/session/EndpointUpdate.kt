package io.github.alletro.session

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.iap2.CarPlayEndpoint
import app.iap2.TransportManager

/**
 * Kinds 0 and 1 apply a [CarPlayEndpoint] reported for a transport and endpoint token;
 * any other kind draws a circle whose alpha follows a float state.
 */
internal class EndpointUpdate(
    @JvmField val kind: Int,
    @JvmField val value: Long,
    @JvmField val payload: Any?,
) : (Any?) -> Any? {

    /**
     * This constructor always builds kind 1, with the transport as payload.
     */
    constructor(transport: TransportManager, endpointToken: Long) : this(1, endpointToken, transport)

    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                val endpointToken = value
                val transport = payload as TransportManager
                val endpoint = arg as CarPlayEndpoint
                // Only the active, started transport with the same token may publish the endpoint.
                if (SessionManager.attempt == endpointToken && SessionManager.running.get() &&
                    SessionManager.transport === transport
                ) {
                    // The pending parameters are updated before the transport's endpoint is set.
                    SessionManager.pendingIap2Params.updateAndGet(SessionStateUpdater(endpoint, 0))
                    SessionManager.endpointRef.updateAndGet(SessionStateUpdater(endpoint, 1))
                }
            }
            1 -> {
                val transport = payload as TransportManager
                val endpointToken = value
                val endpoint = arg as CarPlayEndpoint
                if (SessionManager.transport === transport) {
                    SessionManager.pendingIap2Params.updateAndGet(SessionStateUpdater(endpoint, 0))
                }
                // This runs even when the transport is no longer current; only the pending-parameters
                // update checks it.
                SessionManager.applyEndpoint(transport, endpointToken, endpoint)
            }
            else -> {
                val scope = arg as DrawScope
                // The state's value must be a Number, or the cast throws.
                val alpha = ((payload as State<*>).value as Number).toFloat()
                // value holds packed color bits; the state's alpha replaces the color's own alpha.
                scope.drawCircle(color = Color(value.toULong()).copy(alpha = alpha))
            }
        }
        return Unit
    }
}
