/*
 * Caches string values keyed by a SHA-256 hex digest of a normalized Bluetooth MAC address, and
 * checks TLV-wrapped certificate blobs against a serial number and time. With a Context the store
 * is a private SharedPreferences file; with a null Context it is the in-process memoryCache. Reads
 * and removals must therefore get the same kind of Context, or they use different stores.
 */
package app.iap2

import android.content.Context
import app.bluetooth2.PacketUtils
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.regex.Pattern

object MfiCertificateCache {
    /**
     * Holds hash-to-value entries only while no Context is available.
     */
    val memoryCache = mutableMapOf<String, String>()

    /**
     * Preference values that are not Strings are dropped, and the result is a new map, not a live
     * view.
     */
    fun loadAll(context: Context?): Map<String, String> = if (context != null) {
        context.getSharedPreferences("mfi_certificate_cache", Context.MODE_PRIVATE)
            .all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()
    } else memoryCache.toMap()

    @Synchronized
    fun evict(context: Context?, macAddress: String?) {
        // A null or rejected address hashes to null, so nothing is removed.
        hashMacAddress(macAddress)?.let { removeHash(context, it) }
    }

    fun hashMacAddress(macAddress: String?): String? {
        // Example: " 01:23-45:67:89:AB " becomes "0123456789ab".
        val normalized = macAddress?.trim()?.replace(":", "")?.replace("-", "")?.lowercase() ?: return null
        val invalidMacs = listOf("000000000000", "020000000000")
        // Only exactly twelve hex digits pass, and the two listed values are refused as well.
        if (!Pattern.compile("[0-9a-f]{12}").matcher(normalized).matches() || normalized in invalidMacs) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray())
        // The 32-byte digest becomes 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun matchesValidCertificate(certificateData: ByteArray, serialNumber: ByteArray, timestamp: Long): Boolean {
        if (certificateData.runCatching {
                // The return inside the inline runCatching lambda leaves matchesValidCertificate
                // itself with false.
                val certificate = extractCertificate(this, 32_768) ?: return false
                val input = certificate.inputStream()
                val chain = CertificateFactory.getInstance("X.509").generateCertificates(input)
                // available() is 0 only when the parsed certificates used up every byte, so
                // trailing data fails the match.
                input.available() == 0 && chain.filterIsInstance<X509Certificate>().any {
                    // BigInteger.toByteArray adds a 0x00 sign byte when the high bit is set, so
                    // serial 0x80 gives [0x00, 0x80] and trims to [0x80]. A serial longer than 32
                    // bytes trims to null and never matches.
                    it.serialNumber.signum() > 0 && trimSerial(it.serialNumber.toByteArray()).contentEquals(serialNumber) &&
                        it.runCatching { checkValidity(Date(timestamp)) }.isSuccess
                }
            }.getOrDefault(false)) return true
        return false
    }

    // Strips the sign padding and leading zero bytes of a serial number.
    fun trimSerial(bytes: ByteArray): ByteArray? =
        if (bytes.size in 1..32) bytes.dropWhile { it == 0.toByte() }.toByteArray().takeIf(ByteArray::isNotEmpty) else null

    /**
     * The size check runs before parsing, so oversized packets are never parsed. The size equation
     * means the packet can hold only the first element plus 4 bytes of overhead.
     */
    fun extractCertificate(packet: ByteArray, limit: Int): ByteArray? {
        if (packet.size > limit + 4) return null
        return PacketUtils.parseTlvList(packet).firstOrNull()?.takeIf {
            it.id == 0 && it.value.size in 1..limit && packet.size == it.value.size + 4
        }?.value
    }

    /**
     * With a Context the key is removed from preferences asynchronously through apply(); otherwise
     * it is removed from memoryCache.
     */
    fun removeHash(context: Context?, hash: String) {
        context?.getSharedPreferences("mfi_certificate_cache", Context.MODE_PRIVATE)
            ?.edit()?.remove(hash)?.apply() ?: memoryCache.remove(hash)
    }
}
