package app.carplay.discovery

internal data class DnsRecord(
    val owner: String,
    val type: Int,
    val value: String,
    val expires: Long,
    val flush: Boolean,
    val received: Long,
    val goodbye: Boolean,
) {
    /**
     * Returns a copy with only the expiry changed; every other field, including goodbye, is kept.
     */
    fun withExpires(expires: Long): DnsRecord = copy(expires = expires)

    override fun toString(): String =
        "Record(owner=$owner, type=$type, value=$value, expires=$expires, flush=$flush, received=$received, goodbye=$goodbye)"
}
