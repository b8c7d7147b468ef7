/*
 * Holds one cached DNS record with its expiry and receive times and its cache-flush and goodbye
 * flags; withExpires copies it with a new expiry.
 */
package app.carplay.discovery

internal data class DnsRecord(
    val name: String,
    val type: Int,
    val value: String,
    val expiresAt: Long,
    val cacheFlush: Boolean,
    val receivedAt: Long,
    val goodbye: Boolean,
) {
    fun withExpires(expires: Long): DnsRecord = copy(expiresAt = expires)

    override fun toString(): String =
        "Record(owner=$name, type=$type, value=$value, expires=$expiresAt, flush=$cacheFlush, received=$receivedAt, goodbye=$goodbye)"
}
