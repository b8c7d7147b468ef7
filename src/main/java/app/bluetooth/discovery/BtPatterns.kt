package app.bluetooth.discovery

/** 经典蓝牙扫描认车机用的式样。 */
object BtPatterns {
    /** 大写、冒号分隔的蓝牙地址。 */
    @JvmField
    val MAC_PATTERN = Regex("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")

    /** 车机的蓝牙名称：车机档案里的品牌与主机型号，或 CarPlay。 */
    @JvmField
    val NAME_PATTERN = Regex("BMW|MINI|MGU|iDrive|Audi|MMI|VW|Volkswagen|Mercedes|MBUX|WinPlay|CarPlay", RegexOption.IGNORE_CASE)
}
