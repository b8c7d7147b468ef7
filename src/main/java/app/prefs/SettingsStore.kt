/*
 * Stores app settings in a SharedPreferences instance assigned from outside, reading each value on
 * demand through requirePrefs, so prefs must be set before any other member is used.
 * buildStartJson combines several inputs into one JSON start string: stored video and audio
 * settings, the head unit catalog's current profile, an optional size override, and receiver data.
 * Paired cars and known car networks are kept as pipe-separated string sets. addPairedCar and
 * addKnownNetwork add to them, and forgetCar removes from both by MAC. PhoneIdentity.save hands
 * new addresses to publishAddress, which bumps the sender's revision and notifies its listener
 * while holding a lock on the sender.
 */
package app.prefs

import android.content.SharedPreferences
import app.bluetooth2.CarPlayUtils
import app.bluetooth2.PacketUtils
import app.carplay.discovery.NetworkUtils
import app.headunit2.HeadUnitCatalog
import app.iap2.ManufacturerInfo
import app.iap2.PlatformProbe
import app.iap2.ValueFormatter
import app.util.isWinplayDevice
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONObject

/**
 * 基于 SharedPreferences 的设置存储。
 */
object SettingsStore {
    private const val KEY_VIDEO_WIDTH      = "video_width"
    private const val KEY_VIDEO_HEIGHT     = "video_height"
    private const val KEY_VIDEO_FPS        = "video_fps"
    private const val KEY_VIDEO_CODEC      = "video_codec"
    private const val KEY_AUDIO_CODEC      = "audio_codec"

    private const val KEY_LAST_AIRPLAY_ENDPOINT = "last_airplay_endpoint"
    private const val KEY_HEAD_UNIT_PROFILE = "head_unit_profile"
    private const val KEY_KEEP_ALIVE_STATS = "keep_alive_stats"
    private const val KEY_KNOWN_CAR_NETWORKS = "known_car_networks"
    private const val KEY_TARGET_CAR_MAC = "target_car_mac"
    // 连过的车机表，每项为 "MAC|名称|时间戳"
    private const val KEY_PAIRED_CARS = "paired_cars"
    private const val KEY_AUTO_CONNECT_ON_BT = "auto_connect_on_bt"
    private const val KEY_STABLE_DEVICE_ID = "stable_device_id"
    private const val KEY_MANUAL_BT_MAC = "manual_bt_mac"

    /** 未设置时的默认视频尺寸与帧率。 */
    private const val DEFAULT_WIDTH = 1920
    private const val DEFAULT_HEIGHT = 1080
    private const val DEFAULT_FPS = 60
    /**
     * Despite the KEY_ prefix, this is a value: the profile string returned by getHeadUnitProfile
     * when none is stored.
     */
    private const val KEY_HEAD_UNIT_PROFILE_DEFAULT = "bmw_id85"

    /**
     * Its revision and listener are changed by publishAddress, which also synchronizes on this
     * instance.
     */
    private val _sender = EventSink(PlatformProbe(11), ValueFormatter(12))
    private val _carListHolder = Peer()
    internal val sender get() = _sender
    internal val carListHolder get() = _carListHolder

    @Volatile
    var prefs: SharedPreferences? = null

    /** 临时覆盖的屏幕尺寸 */
    @Volatile
    var sizeOverride: Pair<Int, Int>? = null

    /**
     * Every read and write below goes through here, so until prefs is assigned each of them throws
     * IllegalArgumentException with this message.
     */
    fun requirePrefs(): SharedPreferences =
        requireNotNull(prefs) { "SettingsStore.init(context) 未调用" }

    /** 拼出启动用的 JSON 配置串。 */
    fun buildStartJson(
        carIp: String,
        airplayPort: Int,
        deviceBluetoothMac: String,
        identityPath: String,
        receiverMac: String? = null,
        carlifeSource: Boolean
    ): String {
        // These stored sizes feed two places: encodeW/encodeH let sizeOverride win over them,
        // while the touch fallback below always uses them as stored.
        val actualW = requirePrefs().getInt(KEY_VIDEO_WIDTH, DEFAULT_WIDTH)
        val actualH = requirePrefs().getInt(KEY_VIDEO_HEIGHT, DEFAULT_HEIGHT)
        val profileBeforeQuirks = HeadUnitCatalog.current
        val profile = profileBeforeQuirks.withQuirks()

        // touch_display_w/h：车机自报的 "宽x高"（两项都须为正数）；
        // 无自报时按 actualW / actualH 偶数向下对齐（最小 2）。
        val profileTouchDisplay = profile.touchDisplay
        // Example: "1280x720" gives 1280,720; "1280x0" or "abc" falls back. In the fallback a
        // stored width of 1919 gives 1918, and a width of 1 is raised to 2.
        val (touchW, touchH) = profileTouchDisplay
            ?.split('x', 'X')
            ?.takeIf { it.size == 2 }
            ?.let { (w, h) ->
                val tw = w.toIntOrNull() ?: 0
                val th = h.toIntOrNull() ?: 0
                if (tw > 0 && th > 0) tw to th else null
            }
            ?: (actualW.let { if (it < 2) 2 else it } / 2 * 2 to
                actualH.let { if (it < 2) 2 else it } / 2 * 2)
        val encodeW = sizeOverride?.first ?: actualW
        val encodeH = sizeOverride?.second ?: actualH
        val fps = requirePrefs().getInt(KEY_VIDEO_FPS, DEFAULT_FPS)
        // The width, height and fps written to the JSON come from this config, not directly from
        // the stored values.
        val resultConfig = PacketUtils.createSizeConfig(encodeW, encodeH, fps)

        // The object is built by hand. The device name and profile id go through JSONObject.quote,
        // the other strings through escapeJson, and the closing brace is added after buildString
        // returns.
        return buildString {
            append("{\"device_id\":\"").append(escapeJson(deviceBluetoothMac)).append("\",")
            append("\"device_name\":").append(JSONObject.quote(CarPlayUtils.bluetoothDeviceName())).append(',')
            append("\"car_ip\":\"").append(escapeJson(carIp)).append("\",")
            append("\"airplay_port\":").append(airplayPort).append(",")
            append("\"head_unit_profile\":").append(JSONObject.quote(profile.id)).append(',')
            append("\"carlife_source\":").append(carlifeSource).append(',')
            append("\"mbux_screen_bootstrap\":").append(profile.mbuxScreenBootstrap).append(',')
            append("\"id9_screen_bootstrap\":").append(profile.id9ScreenBootstrap).append(',')
            append("\"nbt_audio_first\":").append(profile.nbtAudioFirst).append(',')
            append("\"mbux_media_compat\":").append(profile.id == "mercedes_mbux").append(',')
            // screen_resource_lifecycle：MBUX、车型开关或用户设置任一开启即为 true
            append("\"screen_resource_lifecycle\":").append(profile.id == "mercedes_mbux" || profile.useScreenResourceLifecycle || requirePrefs().getBoolean("screen_resource_lifecycle", false)).append(',')
            append("\"width\":").append(resultConfig.width).append(',')
            append("\"height\":").append(resultConfig.height).append(',')
            append("\"touch_display_w\":").append(touchW).append(',')
            append("\"touch_display_h\":").append(touchH).append(',')
            append("\"fps\":").append(resultConfig.fps).append(',')
            append("\"enable_audio\":").append(true).append(',')
            append("\"carwith_microphone\":").append(carlifeSource).append(',')
            // hevc is sent only when the setting resolves to hevc and HevcProbe reports support;
            // otherwise h264.
            append("\"video_codec\":\"").append(
                if (videoCodec == "hevc" && HevcProbe.supported.value) "hevc" else "h264"
            ).append("\",")
            append("\"bmw_capabilities\":").append(profile.id.startsWith("bmw_")).append(',')
            // audio_codec：auto | pcm | aac
            append("\"audio_codec\":\"").append(audioCodec).append("\",")
            append("\"self_microphone_asr\":").append("false").append(',')
            append("\"keep_alive_stats\":").append(requirePrefs().getBoolean(KEY_KEEP_ALIVE_STATS, false)).append(',')
            // bmw_box_bootstrap：BMW 车型（id9 / id6 除外）且不是 Windows 接收端
            val headUnitProfile = getHeadUnitProfile()
            val receiverIdentity = ManufacturerInfo.getIdentity(receiverMac)
            append("\"bmw_box_bootstrap\":")
                .append(headUnitProfile.let { it.startsWith("bmw") && it != "bmw_id9" && it != "bmw_id6" }
                    && !isWinplayDevice(headUnitProfile, receiverIdentity))
                .append(',')
            // desktop_receiver：是否为 Windows 接收端
            append("\"desktop_receiver\":")
                .append(isWinplayDevice(getHeadUnitProfile(), ManufacturerInfo.getIdentity(receiverMac)))
                .append(',')
            append("\"identity_path\":\"").append(escapeJson(identityPath)).append("\"")
            // 接收端 MAC 合法时附上接收端标识及此前是否连过
            receiverIdKey(receiverMac)?.let { key ->
                append(",\"receiver_id\":\"").append(key).append("\"")
                append(",\"receiver_previously_connected\":").append(isPairedCar(receiverMac.orEmpty()))
            }
        }.let { it + "}" }
    }

    /** 接收端报告的视频能力：只属于视频代数 [VideoCapabilities.generation] 的那一轮会话。 */
    val videoCapabilities = VideoCapabilities()

    class VideoCapabilities {
        var generation = 0L
        var hevcAllowed = false
    }

    /** 转义反斜杠和双引号，用于拼进 JSON 字符串。 */
    private fun escapeJson(s: String): String =
            s.replace("\\", "\\\\").replace("\"", "\\\"")

    val themeMode: ThemeMode
        get() {
            // Any stored value matching no ThemeMode value, including null, yields Dark.
            val stored = requirePrefs().getString("app_theme_mode", "dark")
            return ThemeMode.entries.find { it.value == stored } ?: ThemeMode.Dark
        }
    val videoCodec: String
        get() {
            val v = requirePrefs().getString(KEY_VIDEO_CODEC, null)
            // An unset value or "hevc" gives hevc; any other stored string gives h264.
            return if (v != null && v != "hevc") "h264" else "hevc"
        }
    val audioCodec: String
        get() = requirePrefs().getString(KEY_AUDIO_CODEC, "auto")?.takeIf { it in listOf("auto", "pcm", "aac") } ?: "auto"

    fun getHeadUnitProfile(): String =
        requirePrefs().getString(KEY_HEAD_UNIT_PROFILE, KEY_HEAD_UNIT_PROFILE_DEFAULT) ?: KEY_HEAD_UNIT_PROFILE_DEFAULT

    /** 已知车机网络，每项为 "SSID|BSSID"。 */
    val knownCarNetworks: Set<String>
        get() = requirePrefs().getStringSet(KEY_KNOWN_CAR_NETWORKS, emptySet())?.toSet() ?: emptySet()

    fun addKnownNetwork(ssid: String, rawBssid: String) {
        if (ssid.isBlank()) return
        receiverIdKey(rawBssid) ?: return  // BSSID 不是合法 MAC 时不记录
        val current = knownCarNetworks
        // The BSSID is uppercased to match how forgetCar looks it up. The set keeps one copy per
        // exact SSID|BSSID, but the same BSSID under another SSID adds a second entry.
        val value = "$ssid|${rawBssid.uppercase()}"
        requirePrefs().edit().putStringSet(KEY_KNOWN_CAR_NETWORKS, current + value).apply()
    }

    /**
     * Unset reads as an empty string; writes use apply(), so they reach disk asynchronously.
     */
    var lastAirplayEndpoint: String
        get() = requirePrefs().getString(KEY_LAST_AIRPLAY_ENDPOINT, "") ?: ""
        set(value) {
            requirePrefs().edit().putString(KEY_LAST_AIRPLAY_ENDPOINT, value).apply()
        }

    /**
     * 车机是否此前连过：按去空白后的 MAC 与车机表各项的 MAC 段忽略大小写比较。
     */
    fun isPairedCar(mac: String): Boolean {
        val trimmed = mac.trim()
        if (trimmed.isEmpty()) return false
        // Stored MACs are uppercase, so the ignore-case compare lets a lowercase input match.
        return pairedCars.any { it.substringBefore('|').equals(trimmed, ignoreCase = true) }
    }

    /** 合法 MAC → "bt_" + 去冒号的小写 MAC；否则 null。 */
    private fun receiverIdKey(rawBssid: String?): String? {
        // Case is folded with Locale.ROOT before matching, so an upper- or lowercase
        // colon-separated MAC gives the same key, while dashes or missing colons give null.
        val lower = rawBssid?.trim()?.lowercase(Locale.ROOT) ?: return null
        return if (Regex("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}").matches(lower)) "bt_" + lower.replace(":", "") else null
    }

    /** 已连车机表，每项为 "MAC|名称|时间戳"。 */
    var pairedCars: Set<String>
        get() = requirePrefs().getStringSet(KEY_PAIRED_CARS, emptySet())?.toSet() ?: emptySet()
        /**
         * Only addPairedCar assigns through this setter; forgetCar writes the same key directly.
         */
        private set(v) {
            requirePrefs().edit().putStringSet(KEY_PAIRED_CARS, v).apply()
        }

    /** 记住一台车机：同 MAC 的旧项换成带当前时间戳的新项，按时间戳排序后保留 [MAX_PAIRED_CARS] 条。 */
    fun addPairedCar(mac: String, name: String) {
        val key = mac.trim().uppercase()
        if (key.isEmpty() || ':' !in key) return  // 不含冒号的键不是 MAC，不记录
        // Pipes in the name become slashes so the entry still splits into three fields. A blank
        // name gets the default label, and the result is padded to 48 characters.
        val cleanName = name.replace('|', '/').ifBlank { "车机" }.padEnd(48)
        val now = System.currentTimeMillis()
        // Sorting ascending by the trailing timestamp and taking the last entries keeps the
        // newest. With 12 stored, adding a thirteenth MAC drops the oldest, while re-adding a
        // stored MAC only refreshes its time. Unparseable timestamps count as 0 and sort first.
        pairedCars = (pairedCars.filterNot { it.substringBefore('|').equals(key, ignoreCase = true) } + "$key|$cleanName|$now")
            .sortedWith(compareBy<String> { it.substringAfterLast('|').toLongOrNull() ?: 0L })
            .takeLast(MAX_PAIRED_CARS)
            .toSet()
    }

    /**
     * Upper bound on the entries addPairedCar keeps.
     */
    private const val MAX_PAIRED_CARS = 12

    /** 忘掉一台车机（mac 为 null 时全部）：车机表里的项，以及记在它名下的 Wi-Fi 网络。 */
    fun forgetCar(mac: String?) {
        // A null mac clears both sets. Otherwise car entries are matched on their MAC field and
        // networks on the BSSID after the last pipe, both ignoring case, and both sets are written
        // in one editor apply.
        val key = mac?.trim()
        requirePrefs().edit()
            .putStringSet(KEY_PAIRED_CARS, if (key == null) emptySet() else pairedCars.filterNot { it.substringBefore('|').equals(key, ignoreCase = true) }.toSet())
            .putStringSet(KEY_KNOWN_CAR_NETWORKS, if (key == null) emptySet() else knownCarNetworks.filterNot { it.substringAfterLast('|').equals(key, ignoreCase = true) }.toSet())
            .apply()
    }

    /** 目标车机 MAC。 */
    val targetCarMac: String?
        get() = requirePrefs().getString(KEY_TARGET_CAR_MAC, null)

    /** 蓝牙连上后是否自动连接（默认开）。 */
    val isAutoConnectOnBt: Boolean
        get() = requirePrefs().getBoolean(KEY_AUTO_CONNECT_ON_BT, true)

    /** 读取或首次生成稳定的随机设备 ID（本地管理的单播 MAC 格式）。 */
    fun getOrCreateStableDeviceId(): String {
        // A stored ID is returned unchanged, so the random value is generated only once per
        // preferences file.
        requirePrefs().getString(KEY_STABLE_DEVICE_ID, null)?.let { return it }
        val bytes = ByteArray(6)
        SecureRandom().nextBytes(bytes)
        // "and 0xFC" clears the multicast bit and bit 1, then "or 0x02" sets the locally
        // administered bit; for example, 0x07 becomes 0x06.
        bytes[0] = ((bytes[0].toInt() and 0xFC) or 0x02).toByte()
        // Each byte is formatted as two uppercase hex digits, joined by colons into six pairs,
        // then stored before being returned.
        return bytes.joinToString(":") { "%02X".format(it) }.also {
            requirePrefs().edit().putString(KEY_STABLE_DEVICE_ID, it).apply()
        }
    }

    /** 成功推流后确认的稳定手机标识：其蓝牙地址写入高级设置的手动地址。 */
    class PhoneIdentity {
        /** 地址有效且与已存的不同时保存并返回 true。 */
        fun save(identity: String, address: String?): Boolean {
            // Returns false when parseBssid rejects the address or it equals the current manual
            // MAC; otherwise it passes the address on to publishAddress.
            val normalized = NetworkUtils.parseBssid(address) ?: return false
            if (normalized == getManualBtMac()) return false
            publishAddress(normalized)
            return true
        }
    }

    val phoneIdentity = PhoneIdentity()

    /** 手动填写的蓝牙 MAC（经规范化）。 */
    fun getManualBtMac(): String? = NetworkUtils.parseBssid(requirePrefs().getString(KEY_MANUAL_BT_MAC, null))

    /** 递增修订号，并把规范化后的地址交给监听方。 */
    fun publishAddress(address: String?) {
        // Holding the lock over both the increment and the listener call keeps them together, so
        // concurrent publishers reach the listener in revision order.
        synchronized(_sender) {
            _sender.revision += 1L
            _sender.listener.invoke(NetworkUtils.parseBssid(address))
        }
    }

}
