/*
 * Connects a given socket to host and port through the endpoint's network, with Nagle's algorithm
 * disabled.
 */
package io.github.alletro.session

import android.net.Network
import app.carplay.discovery.EndpointInfo
import java.net.Socket

class TcpConnectAction(
    private val port: Int,
    private val timeoutMs: Int,
    private val host: String,
    private val networkRef: EndpointInfo
) : (Socket) -> Unit {
    override fun invoke(socket: Socket) {
        socket.run {
          tcpNoDelay = true
          // The timeout is floored at 1000 ms, so 300 becomes 1000 while 5000 stays 5000.
          connect(
            SessionManager.resolveEndpoint(
              host = host,
              // Inside run, a bare port would be the unconnected socket's own port (0).
              port = this@TcpConnectAction.port,
              net = networkRef.network as Network?,
            ),
            timeoutMs.coerceAtLeast(1_000),
          )
        }
    }
}
