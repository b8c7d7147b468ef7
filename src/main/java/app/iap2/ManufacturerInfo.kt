package app.iap2

/**
 * 经蓝牙 iAP2 认出的车机：它的蓝牙 MAC 与识别时报的名称。
 */
object ManufacturerInfo {
    @Volatile
    var deviceMac: String? = null

    @Volatile
    var cachedName: String? = null

    /** 识别时报的序列号。 */
    @Volatile
    var cachedSerial: String? = null

    /** 与已识别车机同一 MAC 时返回其识别名称，否则 null。 */
    fun getIdentity(mac: String?): String? =
        if (mac != null && mac.equals(deviceMac, ignoreCase = true)) cachedName else null

    // ---- iAP2 link ----

    /** True when the bytes sum to 0 mod 256, as the iAP2 link's header and payload checksums make them. */
    fun isChecksumValid(bytes: ByteArray): Boolean = (bytes.sumOf { it.toInt() and 0xff } and 0xff) == 0
}
