package app.bluetooth2

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.status.CarPlayStatus
import B.e0_2
import F.l1_2
import F.v0_2
import I.m_2
import I.n_2
import I.s_2
import S.t_2
import U.p_2
import org.json.JSONObject
import org.json.JSONTokener
import q0.P_2
import ui.layout.D
import ui.layout.Y_2
import ui.layout.l0_2
import t.r_2
import t.v_2
import t.w_2
import z0.g_2
import java.net.URLDecoder
import java.util.regex.Pattern

object CarPlayUtils {
    @Volatile
    var callback: S1.f_2? = null

    @SuppressLint("StaticFieldLeak")
    @Volatile
    var appContext: Context? = null

    fun pinnableItem(key: Any?, index: Int, pinnedItemList: w_2, content: Q.a_2, composer: n_2, changed: Int) {
        val impl = composer as s_2
        impl.c0(-2079116560)
        // Each parameter takes a three-bit slot in dirty. When the caller's changed bits leave it
        // open, the slot gets the higher value (4, 32, 256, 2048) if the value differs and the
        // lower one otherwise.
        var dirty = if ((changed and 6) == 0) (if (impl.i(key)) 4 else 2) or changed else changed
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (impl.e(index)) 32 else 16)
        }
        if ((changed and 0x180) == 0) {
            dirty = dirty or (if (impl.i(pinnedItemList)) 256 else 128)
        }
        if ((changed and 0xc00) == 0) {
            dirty = dirty or (if (impl.i(content)) 2048 else 1024)
        }
        // Equals 0x492 only when every slot reports unchanged. If F() also allows it, the body is
        // skipped through U().
        if ((dirty and 0x493) == 1170 && impl.F()) {
            impl.U()
        } else {
            // The holder is rebuilt only when key or pinnedItemList changes, or when the slot is
            // still empty.
            val keysChanged = impl.g(key) or impl.g(pinnedItemList)
            var remembered = impl.P()
            val empty = m_2.a
            if (keysChanged || remembered === empty) {
                remembered = v_2(key, pinnedItemList)
                impl.k0(remembered)
            }
            val item = remembered as v_2
            val indexState = item.c
            val pinnedHandle = item.e
            val parentState = item.f
            // The index is refreshed on every recomposition, even when the holder is reused.
            indexState.h(index)
            val local = P_2.a
            val parent = impl.l(local) as v_2?
            // 读取/写入父容器时不触发快照读观察
            val snapshot = t_2.c()
            val readObserver = snapshot?.f()
            val previous = t_2.d(snapshot)
            try {
                if (parent !== parentState.value as v_2?) {
                    parentState.value = parent
                    // Re-pinning happens only while item.d.g() is positive. The old handle gets
                    // c() before the new parent gets b() and replaces it.
                    if (item.d.g() > 0) {
                        (pinnedHandle.value as v_2?)?.c()
                        parent?.b()
                        pinnedHandle.value = parent
                    }
                }
            } finally {
                t_2.f(snapshot, previous, readObserver)
            }
            val itemChanged = impl.g(item)
            var effect = impl.P()
            if (itemChanged || effect === empty) {
                effect = v0_2(28, item)
                impl.k0(effect)
            }
            I.d_2.c(item, effect as S1.c_2, impl)
            I.d_2.a(local.a(item), content, impl, ((dirty shr 6) and 0x70) or 8)
        }
        // Stores a restart lambda with the same arguments. Nothing is stored when v() returns
        // null.
        impl.v()?.d = r_2(key, index, pinnedItemList, content, changed)
    }

    fun semanticsNodeOf(layoutNode: D, mergingEnabled: Boolean): z0.m_2 {
        var node: p_2? = ui.layout.D.f as p_2
        var found: p_2? = null
        if ((node!!.k and 8) != 0) {
            // Walks the chain through m while aggregated k still has bit 8. Nodes whose own j
            // lacks bit 8 are passed over.
            outer@ while (node != null) {
                if ((node.j and 8) != 0) {
                    var current: p_2? = node
                    var stack: K.d_2<p_2>? = null
                    while (current != null) {
                        if (current is l0_2) {
                            found = current
                            break@outer
                        }
                        if ((current.j and 8) != 0 && current is s0.n_2) {
                            var delegate: p_2? = current.v
                            var count = 0
                            while (delegate != null) {
                                if ((delegate.j and 8) != 0) {
                                    // A single matching delegate is followed in place. A second
                                    // one moves current and all later ones onto a stack that is
                                    // created only then.
                                    count++
                                    if (count == 1) {
                                        current = delegate
                                    } else {
                                        if (stack == null) {
                                            stack = K.d_2(arrayOfNulls<p_2>(16))
                                        }
                                        if (current != null) {
                                            stack.b(current)
                                            current = null
                                        }
                                        stack.b(delegate)
                                    }
                                }
                                delegate = delegate.m
                            }
                            if (count == 1) {
                                continue
                            }
                        }
                        current = s0.f_2.f(stack)
                    }
                }
                if ((node.k and 8) == 0) {
                    break
                }
                node = node.m
            }
        }
        // Throws if the walk finds no l0_2 node.
        val semanticsNode = found!!.h
        val config = layoutNode.o()!!
        return z0.m_2(semanticsNode, mergingEnabled, layoutNode, config)
    }

    fun skippableItem(factory: s.h_2, stateHolder: Any?, index: Int, key: Any?, composer: n_2, changed: Int) {
        val impl = composer as s_2
        impl.c0(1439843069)
        var dirty = if ((changed and 6) == 0) (if (impl.g(factory)) 4 else 2) or changed else changed
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (impl.g(stateHolder)) 32 else 16)
        }
        if ((changed and 0x180) == 0) {
            dirty = dirty or (if (impl.e(index)) 256 else 128)
        }
        if ((changed and 0xc00) == 0) {
            dirty = dirty or (if (impl.g(key)) 2048 else 1024)
        }
        if ((dirty and 0x493) == 1170 && impl.F()) {
            impl.U()
        } else {
            (stateHolder as R.c_2).a(key, Q.f_2.b(980966366, l1_2(index, key, factory), impl), impl, 48)
        }
        impl.v()?.d = r_2(factory, stateHolder, index, key, changed)
    }

    /** 去掉控制字符并裁剪空白；结果为空时返回 null。 */
    fun sanitizeAddress(value: String?): String? {
        if (value == null) return null
        val builder = StringBuilder()
        for (ch in value) {
            if (!Character.isISOControl(ch)) {
                builder.append(ch)
            }
        }
        val trimmed = builder.toString().trim()
        return if (trimmed.isNotEmpty()) trimmed else null
    }

    fun rectContains(rect: a0.d_2, x: Float, y: Float): Boolean =
        x <= rect.c && rect.a <= x && y <= rect.d && rect.b <= y

    fun localNetworkHint(context: Context): String? {
        // API 33 and later need nearby Wi-Fi devices permission. Older releases need fine
        // location.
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
        // The location service switch is checked only below API 33. Failure to query it counts as
        // off.
        if (Build.VERSION.SDK_INT < 33) {
            locationEnabled = runCatching {
                val locationManager = context.getSystemService(LocationManager::class.java)
                locationManager != null && locationManager.isLocationEnabled
            }.getOrDefault(false)
        }
        return if (!locationEnabled) "需在系统里开启定位服务才能连接车机局域网" else null
    }

    fun outerMergingSemantics(layoutNode: D): l0_2? {
        var node: p_2? = ui.layout.D.f as p_2
        var found: p_2? = null
        if ((node!!.k and 8) != 0) {
            outer@ while (node != null) {
                if ((node.j and 8) != 0) {
                    var current: p_2? = node
                    var stack: K.d_2<p_2>? = null
                    while (current != null) {
                        if (current is l0_2) {
                            // Only an l0_2 whose c0() is true ends the search. Otherwise the
                            // result is null.
                            if (current.c0()) {
                                found = current
                                break@outer
                            }
                        } else if ((current.j and 8) != 0 && current is s0.n_2) {
                            var delegate: p_2? = current.v
                            var count = 0
                            while (delegate != null) {
                                if ((delegate.j and 8) != 0) {
                                    count++
                                    if (count == 1) {
                                        current = delegate
                                    } else {
                                        if (stack == null) {
                                            stack = K.d_2(arrayOfNulls<p_2>(16))
                                        }
                                        if (current != null) {
                                            stack.b(current)
                                            current = null
                                        }
                                        stack.b(delegate)
                                    }
                                }
                                delegate = delegate.m
                            }
                            if (count == 1) {
                                continue
                            }
                        }
                        current = s0.f_2.f(stack)
                    }
                }
                if ((node.k and 8) == 0) {
                    break
                }
                node = node.m
            }
        }
        return found as l0_2?
    }

    fun beginLogLine(direction: String?, target: String?, identity: Boolean, receiverCredential: Boolean): String {
        val line = "BEGIN direction=$direction target=$target identity=$identity receiverCredential=$receiverCredential"
        // The extra note is appended only when receiverCredential is false.
        return if (!receiverCredential) line + "；无本车凭证=首次或未知，不主动断系统配置文件" else line
    }

    /** 判断 logcat 行是否为指定 uid 针对该 SSID 发起、且不要求 INTERNET 能力的活动网络请求。 */
    fun isActiveNetworkRequestLine(line: String, uid: Int, ssid: String): Boolean {
        // Only the exact logcat prefix for an active specific-network request qualifies; any other
        // line returns false at once.
        if (!line.startsWith("WifiNetworkFactory: mActiveSpecificNetworkRequest NetworkRequest [")) {
            return false
        }
        // Only application uids (10000 and up) and non-blank SSIDs are checked. An SSID holding CR
        // or LF is rejected because a single logcat line can never contain it.
        if (uid >= 10000 && !ssid.isBlank()) {
            for (ch in ssid) {
                if (ch == '\n' || ch == '\r') {
                    return false
                }
            }
            // Capabilities are the text between "Capabilities: " and " Specifier:". Only the part
            // before " Forbidden:" is searched, so a forbidden INTERNET does not count as
            // requested.
            val capabilities = line.substringAfter("Capabilities: ", "").substringBefore(" Specifier:")
            if (capabilities.isNotEmpty() &&
                !capabilities.substringBefore(" Forbidden:").split('&').contains("INTERNET") &&
                line.contains("SSID Match pattern=PatternMatcher{LITERAL: $ssid}")
            ) {
                // The uid must be followed by a space or ']', so uid 10012 does not match
                // "RequestorUid: 100123".
                val uidPattern = Pattern.compile("RequestorUid: $uid(?: |])")
                if (uidPattern.matcher(line).find()) {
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
        // Inputs over 131072 chars fail the require, and the whole call returns null.
        require(raw.length <= 131072)
        var text = raw.trim()
        for (attempt in 0 until 4) {
            // Decoding happens only when the text starts with an encoded '{', '"' or '['. Plain
            // JSON is tokenized as is.
            if (text.startsWith("%7B", ignoreCase = true) ||
                text.startsWith("%22", ignoreCase = true) ||
                text.startsWith("%5B", ignoreCase = true)
            ) {
                text = URLDecoder.decode(text, "UTF-8")
            }
            val value = JSONTokener(text).nextValue()
            if (value is JSONObject) {
                return@runCatching value
            }
            // A number, array or literal ends the unwrapping and the result is null.
            if (value !is String) {
                break
            }
            // A string that decodes to itself would loop without progress, so it throws and yields
            // null. Example: "\"{\\\"a\\\":1}\"" gives the string {"a":1} on the first pass and
            // the object on the second.
            require(value != text)
            text = value.trim()
        }
        null
    }.getOrNull()

    /** 解析状态 JSON；generation 必须为正，任何异常都返回 null。 */
    fun parseStatus(json: String): CarPlayStatus? = runCatching {
        val root = JSONObject(json)
        // A missing or non-numeric generation throws here, so the result is null rather than a
        // status.
        val generation = root.getLong("generation")
        require(generation > 0L)
        val timing = root.optJSONObject("timing")
        val videoTcp = root.optJSONObject("video_tcp")
        val displaySize = root.optJSONArray("display_size")
        val videoFormat = root.optJSONObject("video_format")
        val videoFormatText = if (videoFormat != null) {
            val width = videoFormat.optInt("width")
            val height = videoFormat.optInt("height")
            // Both dimensions must be positive, and the codec must be "hevc" or "h264". Otherwise
            // the text is null, e.g. 1920×1080 with "h264" gives "1920×1080 H.264".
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
        // screen_owned has three states: absent or JSON null gives null, otherwise the boolean.
        val screenOwned = if (root.isNull("screen_owned")) null else root.getBoolean("screen_owned")
        val videoStream = root.optString("video_stream", "WAIT_SETUP")
        val displaySizeText = if (displaySize != null) {
            val width = displaySize.optInt(0)
            val height = displaySize.optInt(1)
            if (width > 0 && height > 0) "$width×$height" else null
        } else {
            null
        }
        val videoSourceUnits = root.optLong("video_source_units").coerceAtLeast(0L)
        val videoFramesWritten = root.optLong("video_frames_written").coerceAtLeast(0L)
        val audioReady = root.optBoolean("audio_ready")
        val audioPacketsWritten = root.optLong("audio_packets_written").coerceAtLeast(0L)
        // Any codec other than PCM or AAC, including a missing one, becomes "".
        val audioCodec = root.optString("audio_codec").takeIf { setOf("PCM", "AAC").contains(it) } ?: ""
        val audioKbps = nonNegativeLong(root, "audio_kbps")
        val audioSignalPackets = root.optLong("audio_signal_packets").coerceAtLeast(0L)
        val uiRequests = root.optLong("ui_requests").coerceAtLeast(0L)
        val screenRebuilds = root.optLong("screen_rebuilds").coerceAtLeast(0L)
        // Timing and TCP counters fall back to 0 when absent or negative. Ages and byte counts
        // stay null instead.
        val timingRequests = nonNegativeLong(timing, "requests") ?: 0L
        val timingReplies = nonNegativeLong(timing, "replies") ?: 0L
        val replyAgeMs = nonNegativeLong(timing, "reply_age_ms")
        val ackedBytes = nonNegativeLong(videoTcp, "acked_bytes")
        val outqBytes = nonNegativeLong(videoTcp, "outq_bytes")
        val totalRetrans = nonNegativeLong(videoTcp, "total_retrans")
        val tcpAgeMs = nonNegativeLong(videoTcp, "age_ms")
        val sendErrors = nonNegativeLong(timing, "send_errors") ?: 0L
        val receiveErrors = nonNegativeLong(timing, "receive_errors") ?: 0L
        // A state above 255 is treated as absent.
        val tcpState = nonNegativeLong(videoTcp, "state")?.takeIf { it <= 255L }?.toInt()
        val infoErrno = nonNegativeLong(videoTcp, "info_errno")
        CarPlayStatus(
            generation, true, controlReady, recordAccepted, resourcesAccepted, screenSetupAccepted,
            videoChannelReady, wifiIap2, screenOwned, videoStream, displaySizeText, videoFormatText,
            videoSourceUnits, videoFramesWritten, audioReady, audioCodec, audioKbps, audioPacketsWritten,
            audioSignalPackets, uiRequests, screenRebuilds, timingRequests, timingReplies, replyAgeMs,
            ackedBytes, outqBytes, totalRetrans, tcpAgeMs, sendErrors, receiveErrors, tcpState, infoErrno,
        )
    }.getOrNull()

    /** 键缺失、为 null 或为负数时返回 null。 */
    fun nonNegativeLong(obj: JSONObject?, key: String): Long? {
        // The org.json optLong returns 0 for a value it cannot parse as a number. Such a value
        // therefore gives 0 here, not null.
        if (obj == null || obj.isNull(key)) return null
        val value = obj.optLong(key)
        return if (value >= 0L) value else null
    }

    suspend fun bringIntoView(node: s0.m_2, rect: a0.d_2) {
        // Returns early when h.t is false.
        if (!(node as p_2).h.t) return
        val coordinates: Y_2 = s0.f_2.u(node)
        val parent: u.a_2? = if (!(node as p_2).h.t) {
            null
        } else {
            (s0.f_2.j(node, u.i_2.w) as u.a_2?) ?: u.j_2(node)
        }
        parent?.L(coordinates, e0_2(rect, 12, coordinates))
    }

    fun bluetoothDeviceName(): String {
        // Reading the adapter name can throw, e.g. without Bluetooth permission; that counts as no
        // name. A null appContext also gives no name.
        val name = runCatching {
            appContext?.getSystemService(BluetoothManager::class.java)?.adapter?.name
        }.getOrNull()
        // Fallback order: adapter name, then device model, then the fixed name. Each is used only
        // if it is non-empty after sanitizing.
        return sanitizeAddress(name) ?: sanitizeAddress(Build.MODEL) ?: "AlleTro"
    }

    fun collectScrollableNodes(node: z0.m_2, depth: Int, visitor: y0.j_2) {
        // Walks with an explicit stack, popping the last entry first.
        val stack = K.d_2(arrayOfNulls<z0.m_2>(16))
        var children = node.g(false, false, false)
        outer@ while (true) {
            stack.d(stack.j, children)
            while (stack.l()) {
                val child = stack.n(stack.j - 1) as z0.m_2
                val coordinator = child.c()
                // Nodes whose coordinator reports a1() are skipped along with their subtrees.
                if (coordinator != null && coordinator.a1()) continue
                val config = child.d
                if (config.h.containsKey(z0.p_2.m)) continue
                val properties = config.h
                if (properties.containsKey(z0.p_2.i)) continue
                val boundsCoordinator = child.c()
                    ?: M0.f_2.W("Expected semantics node to have a coordinator.")
                val bounds = M0.e_2.M(q0.Y_2.e(boundsCoordinator))
                // 跳过空区域节点
                if (bounds.a >= bounds.c || bounds.b >= bounds.d) continue
                val scrollBy = r0.e_2.l(config, z0.h_2.e) as S1.e_2?
                val axisRange = properties[z0.p_2.p] as g_2?
                if (scrollBy != null && axisRange != null && (axisRange.b.a() as Number).toFloat() > 0.0f) {
                    val childDepth = depth + 1
                    visitor.invoke(y0.l_2(child, childDepth, bounds, boundsCoordinator))
                    collectScrollableNodes(child, childDepth, visitor)
                    continue
                }
                // A node that does not qualify has its children pushed at the same depth. Entries
                // already on the stack are kept.
                children = child.g(false, false, false)
                continue@outer
            }
            return
        }
    }
}
