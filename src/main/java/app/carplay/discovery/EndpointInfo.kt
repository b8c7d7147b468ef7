package app.carplay.discovery

import android.net.Network

/**
 * The car's AirPlay endpoint as the session uses it: the resolved service ([Endpoint]'s fields)
 * and the car's network that every socket of the session is bound to.
 */
data class EndpointInfo(
    val host: String,
    val port: Int,
    val instance: String,
    val model: String?,
    val targetHost: String,
    val addresses: List<String>,
    val network: Network? = null,
) {
    /**
     * Creates a socket, binds it to [network] (when there is one), uses it and returns [finish]'s
     * result; the socket is closed when a step throws.
     */
    fun <S : AutoCloseable, R> runOnNetwork(
        create: () -> S,
        bind: (Network, S) -> Unit,
        use: (S) -> Unit,
        finish: (S) -> R,
    ): R {
        val socket = create()
        try {
            network?.let { bind(it, socket) }
            use(socket)
            return finish(socket)
        } catch (e: Throwable) {
            runCatching { socket.close() }
            throw e
        }
    }

    /** Ends the session's use of this endpoint: the control socket the session holds on it is closed. */
    fun close() {
        val session = io.github.alletro.session.SessionManager
        if (session.endpoint !== this) return
        session.controlSocket?.let { runCatching { it.close() } }
        session.controlSocket = null
    }
}
