/*
 * Validates MAC-style BSSID strings, pulls one out of free text, and opens an HttpURLConnection on
 * a chosen network. normalizeBssid accepts colon-separated hex in either case and returns it
 * lowercased. parseBssid matches the uppercased form and also rejects broadcast and multicast
 * addresses. extractBssids scans text for a BSSID key and passes each candidate through
 * normalizeBssid. openRoutedConnection is independent of the BSSID helpers, and nothing here keeps
 * state between calls.
 */
package app.carplay.discovery

import android.content.Context
import java.util.regex.Pattern

/**
 * 网络相关工具：BSSID 解析与按网络路由的 HTTP 连接。
 */
object NetworkUtils {
    /**
     * 标准化BSSID格式（小写、校验Hex字符、过滤保留地址）
     *
     * @param bssid 原始BSSID
     * @return 标准化后的BSSID（不符合条件返回null）
     */
    @JvmStatic
    fun normalizeBssid(bssid: String?): String? {
        if (bssid == null || bssid.length != 17) return null // BSSID固定长度17位 (AA:BB:CC:DD:EE:FF)
        // 检查每组2位Hex字符，组间用:分隔
        for (i in bssid.indices) {
            when {
                i % 3 == 2 && bssid[i] != ':' -> return null  // 检查分隔符
                i % 3 != 2 && bssid[i] !in '0'..'9' && bssid[i] !in 'a'..'f' && bssid[i] !in 'A'..'F' -> return null  // 检查Hex有效性
            }
        }

        // 小写标准化 + 过滤保留BSSID值
        val cleaned = bssid.lowercase()

        val reservedBssids = setOf(
            "02:00:00:00:00:00",
            "00:00:00:00:00:00",
        )
        // Unlike parseBssid, this check does not reject broadcast or multicast addresses.
        if (reservedBssids.contains(cleaned)) return null

        return cleaned
    }

    /**
     * 解析并提取有效的BSSID
     *
     * @param rawBssid 原始BSSID数据
     * @return 标准化后的BSSID（如果有效）或null
     */
    @JvmStatic
    fun parseBssid(rawBssid: String?): String? {
        // Trimming and uppercasing come first, so " aa:bb:cc:dd:ee:ff " is returned as
        // "AA:BB:CC:DD:EE:FF".
        val bssid = rawBssid?.trim()?.uppercase() ?: return null

        // matches() needs the whole string to fit, so any extra character after the sixth octet
        // fails.
        val regex = Pattern.compile("[0-9A-F]{2}(:[0-9A-F]{2}){5}")
        if (!regex.matcher(bssid).matches()) return null

        val reservedBssids = listOf(
            "02:00:00:00:00:00",
            "00:00:00:00:00:00",
            "FF:FF:FF:FF:FF:FF"
        )
        if (bssid in reservedBssids) return null

        // The low bit of the first octet marks group addresses: a first octet of 0x01 is rejected,
        // while 0x3C (60, even) is kept.
        val firstByte = bssid.substring(0, 2).toInt(16)
        if (firstByte and 0x01 != 0) return null // 组播地址

        return bssid
    }

    /**
     * 网络选择：优先已验证的可上网网络（排除强制门户），其次蜂窝网络，否则回退默认网络。
     */
    @JvmStatic
    @Throws(java.io.IOException::class)
    fun openRoutedConnection(context: Context, url: String): java.net.HttpURLConnection {
        val urlObj = java.net.URL(url)
        val cm = context.applicationContext.getSystemService(android.net.ConnectivityManager::class.java)

        var targetNetwork: android.net.Network? = null
        if (cm != null) {
            // If allNetworks throws, the list is empty and the default route is used.
            val networks = runCatching { cm.allNetworks.toList() }.getOrNull().orEmpty()
            // Each candidate needs INTERNET and must not be flagged as a captive portal; the pair
            // records whether it is validated.
            val candidates = networks.mapNotNull { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
                if (caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) return@mapNotNull null
                val isValidated = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                network to isValidated
            }
            targetNetwork = candidates.firstOrNull { it.second }?.first
                ?: candidates.firstOrNull {
                    cm.getNetworkCapabilities(it.first)
                        ?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) == true
                }?.first
        }

        // With no chosen network, or when opening on it throws, URL.openConnection uses the system
        // default route.
        val connection = if (targetNetwork != null) {
            runCatching { targetNetwork.openConnection(urlObj) as java.net.HttpURLConnection }
                .getOrElse { t ->
                    android.util.Log.i("NET-ROUTE", "network.openConnection 失败，回退默认网络：${t.message}")
                    urlObj.openConnection() as java.net.HttpURLConnection
                }
        } else {
            urlObj.openConnection() as java.net.HttpURLConnection
        }

        // Both timeouts are 8 seconds; openConnection does not connect, so the caller can still
        // configure the request.
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        return connection
    }

    /**
     * 从文本/JSON片段中提取有效的BSSID
     *
     * 尝试提取形如：BSSID="aa:bb:cc:dd:ee:ff" / bssid='aa:bb...' / BSSID=aa:bb... 的值。
     * - 引号包裹的 MAC 需以相同引号结尾
     * - 无引号的 MAC 之后须为结尾、空白或 ,;)]} 之一（避免误提取随机串）
     * - 对提取结果执行过滤/规范化，仅返回一个有效 BSSID
     */
    @JvmStatic
    fun extractBssids(status: String): String? {
        // mutableSetOf gives a LinkedHashSet, which keeps discovery order and drops repeats, so
        // the first BSSID found is returned.
        val validBssids = mutableSetOf<String>()
        // 支持 BSSID= / BSSID: 后带引号或无引号的值（顺序扫描，跳过引号内内容）
        var i = 0
        // While quote is set, characters are skipped up to the same quote without a backslash
        // before it, so a BSSID keyword inside a quoted string is ignored.
        var quote: Char? = null
        while (i < status.length) {
            val ch = status[i]
            if (quote != null) {
                if (ch == quote && (i == 0 || status[i - 1] != '\\')) {
                    quote = null
                }
                i++
                continue
            }
            if (ch == '"' || ch == '\'') {
                quote = ch
                i++
                continue
            }
            if (status.startsWith("BSSID", i, ignoreCase = true)) {
                val prev = status.getOrNull(i - 1)
                // The keyword must start a word: in "MYBSSID=..." the preceding 'Y' causes it to
                // be skipped.
                if (prev != null && (prev.isLetterOrDigit() || prev == '_')) {
                    i++
                    continue
                }
                // After optional whitespace, a ':' or '=' must follow, then optional whitespace
                // and an optional opening quote.
                var j = i + "BSSID".length
                while (j < status.length && status[j].isWhitespace()) j++
                if (j >= status.length || status[j] !in ":=") {
                    i++
                    continue
                }
                j++
                while (j < status.length && status[j].isWhitespace()) j++
                val openQuote = when {
                    j in status.indices && (status[j] == '"' || status[j] == '\'') -> status[j]
                    else -> null
                }
                if (openQuote != null) {
                    j++
                }
                // Exactly 17 characters are taken as the address, so fewer remaining means no
                // match here.
                if (status.length - j < 17) {
                    i++
                    continue
                }
                val raw = status.substring(j, j + 17)
                val parsed = normalizeBssid(raw)
                if (parsed != null) {
                    val nextQuote = status.getOrNull(j + 17)
                    // Example: BSSID=aa:bb:cc:dd:ee:ff, is accepted, while
                    // BSSID=aa:bb:cc:dd:ee:ff0 is not; BSSID="aa:bb:cc:dd:ee:ff' fails because the
                    // closing quote differs.
                    val tailValid = if (openQuote == null) {
                        nextQuote == null || nextQuote.isWhitespace() || nextQuote in ",;)]}"
                    } else {
                        nextQuote == openQuote
                    }
                    if (tailValid) {
                        validBssids += parsed
                        // Scanning resumes one character later, so a quoted value's opening quote
                        // then enters quote mode and the value is not rescanned.
                        i++
                        continue
                    }
                }
                i++
                continue
            }

            i++
        }

        // 返回第一个有效的BSSID
        return validBssids.firstOrNull()
    }
}
