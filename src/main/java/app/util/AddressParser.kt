/*
 * Converts IPv4 text into its numeric value, held in a Long.
 */
package app.util

/** 点分十进制 IPv4 地址的解析。 */
object AddressParser {
    /** "a.b.c.d" 的 32 位无符号值；不是四段 0..255 的数字时为 null。 */
    @JvmStatic
    fun parse(address: String): Long? {
        val parts = address.trim().split('.')
        if (parts.size != 4) return null
        return parts.fold(0L) { value, part ->
            val octet = part.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
            value shl 8 or octet.toLong()
        }
    }
}
