package app.carplay.discovery

/** 在 shell 输出里找 MAC 形式的地址（大小写均可）。 */
object BssidMatcher {
    val pattern = Regex("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}")
}
