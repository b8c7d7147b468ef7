package app.iap2

/** A protocol identified by id and name. */
data class EaProtocol(
    val protocolId: Int,
    val name: String
)
