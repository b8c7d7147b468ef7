/*
 * Holds stateless helpers for the Bluetooth and car session code. They clean device strings, check
 * what blocks joining the car's local network, build log lines, and spot one specific Wi-Fi
 * network request in logcat text. They also name message IDs and turn status JSON into
 * PipelineDiagnostics. Two volatile fields hold process-wide state, and bluetoothDeviceName only
 * reads the adapter name once appContext is set. Both JSON parsers catch every exception and
 * return null instead of throwing.
 */
package app.bluetooth2

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.json.JSONTokener
import app.session.PipelineDiagnostics
import java.net.URLDecoder
import java.util.regex.Pattern

object CarPlayUtils {
    /** 车机蓝牙 ACL 事件的处理者（上下文、设备、是否连上）；由 SessionManager.attach 放入。 */
    @Volatile
    var hostCache: ((Context, android.bluetooth.BluetoothDevice, Boolean) -> Unit)? = null

    /**
     * Lint is suppressed because this Context is stored statically; it is read only by
     * bluetoothDeviceName, and while it is null that call falls back to Build.MODEL.
     */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    var appContext: Context? = null

    /** 去掉控制字符并裁剪空白；结果为空时返回 null。 */
    fun sanitizeAddress(value: String?): String? {
        if (value == null) return null
        val builder = StringBuilder()
        // Control characters are dropped anywhere in the string, not only at the ends, so
        // "AA:BB\n" becomes "AA:BB", and a value of only whitespace or control characters returns
        // null.
        for (ch in value) {
            if (!Character.isISOControl(ch)) {
                builder.append(ch)
            }
        }
        val trimmed = builder.toString().trim()
        return if (trimmed.isNotEmpty()) trimmed else null
    }

    fun localNetworkHint(context: Context): String? {
        // API 33 and later need NEARBY_WIFI_DEVICES, and older releases need fine location; the
        // message returned names whichever one is missing.
        val permissions = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return "需授予「" + (if (Build.VERSION.SDK_INT >= 33) "附近设备" else "定位") + "」权限才能连接车机局域网"
            }
        }
        var locationEnabled = true
        // The location service is only checked below API 33, so on newer releases locationEnabled
        // stays true; any exception while asking LocationManager counts as disabled.
        if (Build.VERSION.SDK_INT < 33) {
            locationEnabled = runCatching {
                val locationManager = context.getSystemService(LocationManager::class.java)
                locationManager != null && locationManager.isLocationEnabled
            }.getOrDefault(false)
        }
        // A null result means neither the permission nor the location setting blocks the
        // connection.
        return if (!locationEnabled) "需在系统里开启定位服务才能连接车机局域网" else null
    }

    fun beginLogLine(direction: String?, target: String?, identity: Boolean, receiverCredential: Boolean): String {
        val line = "BEGIN direction=$direction target=$target identity=$identity receiverCredential=$receiverCredential"
        // When receiverCredential is false, a note is appended saying there is no stored
        // credential for this car, so the system profile is not actively disconnected.
        return if (!receiverCredential) line + "；无本车凭证=首次或未知，不主动断系统配置文件" else line
    }

    /** 判断 logcat 行是否为指定 uid 针对该 SSID 发起、且不要求 INTERNET 能力的活动网络请求。 */
    fun isActiveNetworkRequestLine(line: String, uid: Int, ssid: String): Boolean {
        // The fixed prefix rejects unrelated logcat lines before any substring or regex work.
        if (!line.startsWith("WifiNetworkFactory: mActiveSpecificNetworkRequest NetworkRequest [")) {
            return false
        }
        // A uid below 10000 or a blank SSID always yields false.
        if (uid >= 10000 && !ssid.isBlank()) {
            // A single logcat line cannot hold CR or LF, so an SSID containing either could never
            // match and is rejected early.
            for (ch in ssid) {
                if (ch == '\n' || ch == '\r') {
                    return false
                }
            }
            // The capability text between "Capabilities: " and " Specifier:" is empty when the
            // first marker is missing. Its part before " Forbidden:" is split on '&' and must not
            // contain INTERNET as a whole token; for example "NOT_METERED&INTERNET" rejects the
            // line.
            val capabilities = line.substringAfter("Capabilities: ", "").substringBefore(" Specifier:")
            if (capabilities.isNotEmpty() &&
                !capabilities.substringBefore(" Forbidden:").split('&').contains("INTERNET") &&
                line.contains("SSID Match pattern=PatternMatcher{LITERAL: $ssid}")
            ) {
                // The uid must be followed by a space or ']', so uid 10012 does not match
                // "RequestorUid: 100123".
                val uidPattern = Pattern.compile("RequestorUid: $uid(?: |])")
                if (uidPattern.matcher(line).find()) {
                    // The requesting package must also match, with the same space-or-bracket
                    // boundary.
                    val packagePattern = Pattern.compile("RequestorPkg: example\\.carlink\\.app(?: |])")
                    if (packagePattern.matcher(line).find()) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /** 消息 ID 转名称，未知 ID 输出十六进制。 */
    fun messageName(id: Int): String = when (id) {
        // Any other ID is printed as uppercase hex padded to four digits, for example 0x1A →
        // "0x001A".
        0x4300 -> "CarPlayAvailability"
        0x4301 -> "CarPlayStartSession"
        0x5702 -> "RequestAccessoryWiFiConfiguration"
        0x5703 -> "AccessoryWiFiConfiguration"
        0x1D00 -> "StartIdentification"
        0x1D01 -> "IdentificationInformation"
        0x1D02 -> "IdentificationAccepted"
        0x1D03 -> "IdentificationRejected"
        0x4154 -> "StartCallStateUpdates"
        0x4157 -> "StartCommunicationsUpdates"
        0x5200 -> "StartRouteGuidanceUpdates"
        0xAE00 -> "StartPowerUpdates"
        0xEA03 -> "EASessionStatus"
        0xAA00 -> "MFiRequestCertificate"
        0xAA01 -> "MFiCertificate"
        0xAA02 -> "MFiRequestChallenge"
        0xAA03 -> "MFiResponse"
        0xAA04 -> "MFiAuthenticationFailed"
        0xAA05 -> "MFiAuthenticationSucceeded"
        0xAA06 -> "AccessoryAuthenticationSerialNumber"
        0x4C00 -> "StartMediaLibraryInformation"
        0x4C01 -> "MediaLibraryInformation"
        0x4C02 -> "StopMediaLibraryInformation"
        0x4C03 -> "StartMediaLibraryUpdates"
        0x4C04 -> "MediaLibraryUpdate"
        0x4C05 -> "StopMediaLibraryUpdates"
        0x4E09 -> "DeviceInformationUpdate"
        0x4E0A -> "DeviceLanguageUpdate"
        0x4E0B -> "DeviceTimeUpdate"
        0x4E0C -> "DeviceUUIDUpdate"
        0x4E0D -> "WirelessCarPlayUpdate"
        0x4E0E -> "DeviceTransportIdentifier"
        0x5000 -> "StartNowPlayingUpdates"
        0x5001 -> "NowPlayingUpdate"
        0x5002 -> "StopNowPlayingUpdates"
        0x6800 -> "StartHID"
        0x6801 -> "DeviceHIDReport"
        0x6802 -> "AccessoryHIDReport"
        0x6803 -> "StopHID"
        0xA100 -> "StartVehicleStatusUpdates"
        0xA101 -> "VehicleStatusUpdate"
        0xEA00 -> "StartEASession"
        0xEA01 -> "StopEASession"
        else -> "0x%04X".format(id)
    }

    /** 解析可能被 URL 编码或包在 JSON 字符串里的对象，最多展开 4 层；失败返回 null。 */
    fun parseJsonObject(raw: String): JSONObject? = runCatching<JSONObject?> {
        // Input longer than 131072 characters throws here, which getOrNull turns into null.
        require(raw.length <= 131072)
        var text = raw.trim()
        for (attempt in 0 until 4) {
            // URL decoding runs only when the text starts with an encoded '{', '"' or '['.
            if (text.startsWith("%7B", ignoreCase = true) ||
                text.startsWith("%22", ignoreCase = true) ||
                text.startsWith("%5B", ignoreCase = true)
            ) {
                text = URLDecoder.decode(text, "UTF-8")
            }
            // nextValue reads only the first JSON value, so any trailing text is ignored.
            val value = JSONTokener(text).nextValue()
            if (value is JSONObject) {
                return@runCatching value
            }
            // Arrays, numbers and other non-string values stop the loop, and the result is null.
            if (value !is String) {
                break
            }
            // If unwrapping returns the same text, no progress is possible, so this throws and
            // gives null. Otherwise, a JSON string holding "{\"a\":1}" is unwrapped on the first
            // pass and parsed as an object on the second.
            require(value != text)
            text = value.trim()
        }
        null
    }.getOrNull()

    /** 解析状态 JSON；generation 必须为正，任何异常都返回 null。 */
    fun parseStatus(json: String): PipelineDiagnostics? = runCatching {
        // Malformed JSON, or a missing or non-numeric generation, throws and makes the whole
        // result null.
        val root = JSONObject(json)
        val generation = root.getLong("generation")
        require(generation > 0L)
        val timing = root.optJSONObject("timing")
        val videoTcp = root.optJSONObject("video_tcp")
        val displaySize = root.optJSONArray("display_size")
        val videoFormat = root.optJSONObject("video_format")
        // Format text is built only when width and height are both positive and the codec is hevc
        // or h264; 1920, 720 and "h264" give "1920×720 H.264".
        val videoFormatText = if (videoFormat != null) {
            val width = videoFormat.optInt("width")
            val height = videoFormat.optInt("height")
            val size = if (width > 0 && height > 0) "$width×$height" else null
            if (size != null) {
                when (videoFormat.optString("codec")) {
                    "hevc" -> "$size HEVC"
                    "h264" -> "$size H.264"
                    else -> null
                }
            } else {
                null
            }
        } else {
            null
        }
        val recordAccepted = root.optBoolean("record_accepted")
        val resourcesAccepted = root.optBoolean("resources_accepted")
        val screenSetupAccepted = root.optBoolean("screen_setup_accepted")
        val videoChannelReady = root.optBoolean("video_channel_ready")
        val controlReady = root.optBoolean("control_ready")
        val wifiIap2 = root.optString("wifi_iap2", "WAIT_SESSION")
        // screen_owned is tri-state: explicit null or absent gives null, while a non-boolean value
        // throws and voids the whole parse.
        val screenOwned = if (root.isNull("screen_owned")) null else root.getBoolean("screen_owned")
        val videoStream = root.optString("video_stream", "WAIT_SETUP")
        val displaySizeText = if (displaySize != null) {
            val width = displaySize.optInt(0)
            val height = displaySize.optInt(1)
            if (width > 0 && height > 0) "$width×$height" else null
        } else {
            null
        }
        // These counters clamp negative values to 0, whereas fields read through nonNegativeLong
        // become null when negative.
        val videoSourceUnits = root.optLong("video_source_units").coerceAtLeast(0L)
        val videoFramesWritten = root.optLong("video_frames_written").coerceAtLeast(0L)
        val audioReady = root.optBoolean("audio_ready")
        val audioPacketsWritten = root.optLong("audio_packets_written").coerceAtLeast(0L)
        // Any codec other than exactly "PCM" or "AAC" becomes an empty string.
        val audioCodec = root.optString("audio_codec").takeIf { setOf("PCM", "AAC").contains(it) } ?: ""
        val audioKbps = nonNegativeLong(root, "audio_kbps")
        val audioSignalPackets = root.optLong("audio_signal_packets").coerceAtLeast(0L)
        val uiRequests = root.optLong("ui_requests").coerceAtLeast(0L)
        val screenRebuilds = root.optLong("screen_rebuilds").coerceAtLeast(0L)
        // A missing timing object gives 0 for the counts but null for replyAgeMs.
        val timingRequests = nonNegativeLong(timing, "requests") ?: 0L
        val timingReplies = nonNegativeLong(timing, "replies") ?: 0L
        val replyAgeMs = nonNegativeLong(timing, "reply_age_ms")
        val ackedBytes = nonNegativeLong(videoTcp, "acked_bytes")
        val outqBytes = nonNegativeLong(videoTcp, "outq_bytes")
        val totalRetrans = nonNegativeLong(videoTcp, "total_retrans")
        val tcpAgeMs = nonNegativeLong(videoTcp, "age_ms")
        val sendErrors = nonNegativeLong(timing, "send_errors") ?: 0L
        val receiveErrors = nonNegativeLong(timing, "receive_errors") ?: 0L
        // The TCP state is kept only in the range 0 through 255; anything larger becomes null.
        val tcpState = nonNegativeLong(videoTcp, "state")?.takeIf { it <= 255L }?.toInt()
        val infoErrno = nonNegativeLong(videoTcp, "info_errno")
        // Arguments are positional, so their order must follow the PipelineDiagnostics parameter
        // list exactly; the second and eighth are fixed as true and null.
        PipelineDiagnostics(
            generation, true, controlReady, recordAccepted, resourcesAccepted, screenSetupAccepted,
            videoChannelReady, null, wifiIap2, screenOwned, videoStream, displaySizeText, videoFormatText,
            videoSourceUnits, videoFramesWritten, audioReady, audioCodec, audioKbps, audioPacketsWritten,
            audioSignalPackets, uiRequests, screenRebuilds, timingRequests, timingReplies, replyAgeMs,
            ackedBytes, outqBytes, totalRetrans, tcpAgeMs, sendErrors, receiveErrors, tcpState, infoErrno,
        )
    }.getOrNull()

    /** 键缺失、为 null 或为负数时返回 null。 */
    fun nonNegativeLong(obj: JSONObject?, key: String): Long? {
        if (obj == null || obj.isNull(key)) return null
        // optLong yields 0 for a value it cannot read as a number, so such a value returns 0
        // rather than null.
        val value = obj.optLong(key)
        return if (value >= 0L) value else null
    }

    fun bluetoothDeviceName(): String {
        val name = runCatching {
            appContext?.getSystemService(BluetoothManager::class.java)?.adapter?.name
        }.getOrNull()
        // The order of preference is the adapter name, then the device model, then a fixed name;
        // each is sanitized so that a blank value falls through, and any exception reading the
        // adapter counts as no name.
        return sanitizeAddress(name) ?: sanitizeAddress(Build.MODEL) ?: "AlleTro"
    }

}
