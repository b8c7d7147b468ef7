package io.github.alletro.session

internal data class HostPort(val host: String, val port: Int) {
    init {
        // Blank hosts and ports outside 1..65535 throw IllegalArgumentException.
        require(host.isNotBlank() && port in 1..65_535)
    }

    override fun toString(): String = "$host:$port"
}
