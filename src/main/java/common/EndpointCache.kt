package common

/**
 * The remembered car endpoint ("host:port|vehicle", as the session start saves it), moved as it is
 * from app/permission/ComposeSupport.kt (left out: Compose internals).
 */
object EndpointCache {
    /** Returns host and port of a dotted IPv4 "host:port" endpoint whose "|"-suffix equals [hostId]. */
    @JvmStatic
    fun parse(
        endpoint: String,
        hostId: String?,
        isTargetAddr: Boolean,
    ): Pair<String, Int>? {
        // This returns null when isTargetAddr is set, when hostId is null or blank, or when
        // the vehicle part differs from hostId.
        if (isTargetAddr) return null
        if (hostId == null || hostId.isBlank()) return null
        val header: String = endpoint.substringAfter('|', "")
        if (header != hostId) return null
        val value: String = endpoint.substringBefore('|')
        val portHost: String = value.substringBeforeLast(':')
        val octets = portHost.split('.', limit = 6)
        // Exactly four dot-separated parts are required, each non-empty, all digits and
        // parsing to 0..255. Character.isDigit accepts any Unicode decimal digit, not only
        // 0-9.
        if (octets.size != 4) return null
        for (octet in octets) {
            if (octet.length == 0) return null
            for (index in 0 until octet.length) {
                if (!Character.isDigit(octet[index])) return null
            }
            val octetValue: Int? = octet.toIntOrNull()
            if (octetValue == null || octetValue !in 0..255) return null
        }
        val port: Int? = value.substringAfterLast(':', "").toIntOrNull()
        // The port must parse to 1..65535, so port 0 gives null.
        if (port != null && port in 1..65535) {
            return Pair(portHost, port)
        }
        return null
    }
}
