/*
 * Opens and binds sockets for the native core on the session's network. TCP goes through
 * SessionManager.openTcpSocket, native timing descriptors are bound to the endpoint's network, and
 * UDP sockets are created, bound and either wildcard-bound or connected. Each call is wrapped in
 * runCatching, so a failure is logged and reported to the native side as -1 or false instead of
 * throwing across the bridge.
 */
package io.github.alletro.session

import android.os.ParcelFileDescriptor

import app.carplay.discovery.EndpointInfo
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager.log
import io.github.alletro.session.SessionManager.logSocketError
import io.github.alletro.session.SessionManager.openTcpSocket
import io.github.alletro.session.SessionManager.resolveEndpoint

import java.net.DatagramSocket
import java.net.InetSocketAddress

class SocketProvider(private val sockets: EndpointInfo) : RustCoreBridge.SocketProvider {
        /**
         * The endpoint this provider was built with is passed along, so the connection uses that
         * session's network.
         */
        override fun openTcpFd(host: String, port: Int, timeoutMs: Int): Int =
            runCatching { openTcpSocket(port, timeoutMs, host, sockets) }
                .onFailure { logSocketError(sockets, "TCP", host, port, it) }
                .getOrDefault(-1)

        /** Binds a Rust-supplied timing socket fd to the session network. */
        override fun bindTimingFd(fd: Int): Boolean = runCatching {
            // The four lambdas passed here wrap the raw fd, bind it to the network, do no further
            // setup, and return true once those steps have not thrown.
            sockets.runOnNetwork(
                { ParcelFileDescriptor.fromFd(fd) },
                { network, descriptor -> network.bindSocket(descriptor.fileDescriptor) },
                { },
                { true },
            )
        }.onFailure { log("TIMING: bind to network=#${sockets.network} failed: ${it.message}") }
            .getOrDefault(false)

        override fun openUdpFd(host: String, port: Int): Int {
            return runCatching {
                sockets.runOnNetwork(
                    { DatagramSocket(null) },
                    { network, socket -> network.bindSocket(socket) },
                    { socket ->
                        // Port 0: wildcard bind; otherwise connect to the resolved endpoint.
                        if (port == 0) socket.bind(InetSocketAddress(0))
                        else socket.connect(resolveEndpoint(host, port, sockets.network))
                    },
                    { udp -> ParcelFileDescriptor.fromDatagramSocket(udp).detachFd() },
                )
            }.onFailure { logSocketError(sockets, "UDP", host, port, it) }
                .getOrDefault(-1)
        }
    }
