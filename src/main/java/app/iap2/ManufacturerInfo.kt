package app.iap2

/**
 * 经蓝牙 iAP2 认出的车机：它的蓝牙 MAC 与识别时报的名称。
 */
object ManufacturerInfo {
    @Volatile
    var deviceMac: String? = null

    @Volatile
    var cachedName: String? = null

    /** 与已识别车机同一 MAC 时返回其识别名称，否则 null。 */
    fun getIdentity(mac: String?): String? =
        if (mac != null && mac.equals(deviceMac, ignoreCase = true)) cachedName else null
}
