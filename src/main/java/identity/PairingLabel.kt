/*
 * Builds text for a paired head unit. The label joins the best available name, the serial's last
 * four characters and the identity method, and the cache key joins the brand id with a normalised
 * identity.
 */
package identity

/**
 * 「已配对」车机的显示名：iAP2 识别到的车机名优先，其次是目标车机的热点名（地址就是目标车机时），
 * 最后是车型名；带上序列号末 4 位与身份来源。
 */
fun buildPairingLabel(
    brand: String,
    mac: String?,
    targetMac: String?,
    ssid: String?,
    cachedName: String?,
    cachedSerial: String?,
    method: String?,
): String {
    val name = cachedName?.takeIf { it.isNotBlank() }
        ?: ssid?.takeIf { it.isNotBlank() && mac != null && mac.equals(targetMac, ignoreCase = true) }
        ?: brand
    val serial = cachedSerial?.takeIf { it.isNotBlank() }?.let { " #${it.takeLast(4)}" } ?: ""
    val source = method?.let { "（$it）" } ?: ""
    return "$name$serial$source"
}

/** CarWith 画布尺寸按车型与车机身份缓存的键；没有身份时为 null。 */
fun canvasCacheKey(brandId: String, identity: String?): String? {
    // For example, " AA:BB " becomes "aabb". Input that is empty after trimming gives null.
    val id = identity?.trim()?.lowercase()?.replace(":", "")?.takeIf { it.isNotEmpty() } ?: return null
    return "${brandId}_$id"
}
