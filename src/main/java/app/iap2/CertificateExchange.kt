/*
 * Data holder whose serial array compares by reference in equals and hashCode.
 */
package app.iap2

data class CertificateExchange(
    val frame: Frame,
    val serial: ByteArray?,
    val cached: Boolean,
)
