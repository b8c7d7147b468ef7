package dumpsys

/**
 * `dumpsys wifi` 的一行是否为 Wi-Fi 网络工厂当前处理的、由 [uid] 发起且指定 [ssid] 的请求
 * （NetworkRequest 的 RequestorUid 与 WifiNetworkSpecifier 的 SSID 精确匹配）。
 */
fun isOwnedActiveRequest(line: String, uid: Int, ssid: String): Boolean =
    line.contains("mActiveSpecificNetworkRequest") &&
        Regex("""RequestorUid: (\d+)""").find(line)?.groupValues?.get(1) == uid.toString() &&
        line.contains("LITERAL: $ssid}")
