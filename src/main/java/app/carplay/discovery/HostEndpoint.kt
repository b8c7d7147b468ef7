package app.carplay.discovery

/** A head unit's invitation on the `_carplay-ctrl` port: the inviting [host] and the request's [token] (its target). */
class HostEndpoint(val host: String, val token: String) {
    override fun toString(): String = "HostEndpoint(host=$host, token=$token)"
}
