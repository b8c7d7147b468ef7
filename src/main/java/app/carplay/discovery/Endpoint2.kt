/*
 * Describes a discovered service endpoint by host, port, instance, optional model, target host and
 * addresses.
 */
package app.carplay.discovery

internal data class Endpoint2(
    val host: String,
    val port: Int,
    val instance: String,
    val model: String?,
    val targetHost: String,
    val addresses: List<String>,
) {
    override fun toString(): String =
        "Endpoint(host=$host, port=$port, instance=$instance, model=$model, targetHost=$targetHost, addresses=$addresses)"
}
