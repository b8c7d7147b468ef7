/*
 * Pairs a target HostPort with a nullable socket of any type, and toString prints both.
 */
package io.github.alletro.session

internal data class ConnectedSessionSocket(
    val target: HostPort,
    val socket: Any?
) {
    override fun toString(): String = "Connected(target=$target, socket=$socket)"
}
