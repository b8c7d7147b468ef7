/*
 * Plain value holding a host, port, instance, optional model, target host and address list.
 */
package app.carplay.discovery

data class Endpoint(
    val host: String,
    val port: Int,
    val instance: String,
    val model: String?,
    val targetHost: String,
    val addresses: List<String>,
)
