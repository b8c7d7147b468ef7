/*
 * Decides which Android runtime permissions and system settings the app still needs, and decodes
 * iAP2 parameter bytes and Wi-Fi iAP2 output into usable values. getPermissionsForGroup maps each
 * group to its permission strings, and isPermissionGroupGranted checks them;
 * getMissingPermissionGroups and getPermissionStatus both build on that check and use the same
 * API-level bounds. The Settings openers wrap each startActivity in runCatching and fall through
 * to the next intent when a launch throws. The Param extensions, senderName, splitWifiIap2Output
 * and ssidMatch are stateless conversions over bytes or strings.
 */
package app.util

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.iap2.Param
import app.permission.PermissionEntry
import app.permission.PermissionState
import java.io.IOException
import java.util.Locale

/** Permission and system-settings helpers. */
object PermissionHelper {

    /** Runtime permissions that make up each group; an empty group counts as granted. */
    fun getPermissionsForGroup(group: PermissionEntry): Array<String> = when (group) {
        // Both Bluetooth permissions are always required, and API 33+ adds NEARBY_WIFI_DEVICES, so
        // a device on API 33 needs all three granted.
        PermissionEntry.Nearby -> buildList {
            add("android.permission.BLUETOOTH_CONNECT")
            add("android.permission.BLUETOOTH_SCAN")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add("android.permission.NEARBY_WIFI_DEVICES")
        }.toTypedArray()
        PermissionEntry.Location -> arrayOf(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
        )
        // Below API 33 the group is empty, and `all` on an empty array is true, so the group reads
        // as granted there.
        PermissionEntry.Notification ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf("android.permission.POST_NOTIFICATIONS")
            else emptyArray()
        else -> arrayOf("android.permission.RECORD_AUDIO")
    }

    fun isPermissionGroupGranted(context: Context, group: PermissionEntry): Boolean {
        val permissions = getPermissionsForGroup(group)
        // Every permission in the group must be granted: with fine location denied and coarse
        // granted, the result is false.
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun getMissingPermissionGroups(context: Context): List<PermissionEntry> {
        val groups = buildList {
            add(PermissionEntry.Nearby)
            // Location is only listed up to API 32 and Notification only from API 33, so API 31
            // checks Nearby and Location while API 33 checks Nearby and Notification.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) add(PermissionEntry.Location)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(PermissionEntry.Notification)
        }
        // Keeps the Nearby, Location, Notification order of the list above.
        return groups.filter { !isPermissionGroupGranted(context, it) }
    }

    /** Opens the system app-details Settings page for this app. */
    fun openAppSettings(context: android.content.Context) {
        // A failed launch, such as no activity resolving the intent, is swallowed, so the caller
        // gets no signal.
        runCatching {
            context.startActivity(
                android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(android.net.Uri.fromParts("package", context.packageName, null))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    fun openAutoStartSettings(context: android.content.Context): Boolean {
        // Tries known vendor autostart managers in order, returning on the first one that opens.
        // If none of them can be started we return false.
        val candidates = listOf(
            android.content.ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
            android.content.ComponentName(
                "com.miui.securitycenter",
                "com.miui.powercenter.autostart.AutoStartManagementActivity",
            ),
            android.content.ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            ),
            android.content.ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            ),
        )
        // startActivity throws when the component is absent, runCatching turns that into false,
        // and the loop moves on; if the first fails and the second opens, only the second is
        // started.
        for (component in candidates) {
            val ok = runCatching {
                context.startActivity(
                    android.content.Intent()
                        .setComponent(component)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }

    /** Best-effort read of autostart state via AppOps. Returns null when the state is unknown. */
    private fun queryAutoStartVisible(context: android.content.Context): Boolean? {
        return runCatching {
            // The early return leaves the whole function with null when the service is
            // unavailable.
            val ops = context.getSystemService(AppOpsManager::class.java) ?: return null
            val code = "android:auto_start"
            val mode = ops.unsafeCheckOpNoThrow(code, context.applicationInfo.uid, context.packageName)
            // Other modes, such as MODE_DEFAULT, map to null, and so does any thrown exception,
            // through getOrNull.
            when (mode) {
                AppOpsManager.MODE_ALLOWED -> true
                AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ERRORED -> false
                else -> null
            }
        }.getOrNull()
    }

    /** Falls back to the general battery optimization list, then to the app details page. */
    fun requestIgnoreBatteryOptimization(context: android.content.Context) {
        // isSuccess only reports that startActivity did not throw, not that the user granted the
        // exemption.
        val direct = runCatching {
            context.startActivity(
                android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(android.net.Uri.fromParts("package", context.packageName, null))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        // Stops here so only one Settings screen is opened.
        if (direct) return
        val fallback = runCatching {
            context.startActivity(
                android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        // The app details page is reached only when both battery intents threw.
        if (!fallback) {
            openAppSettings(context)
        }
    }

    fun getPermissionStatus(context: android.content.Context): PermissionState {
        val hasNearby = isPermissionGroupGranted(context, PermissionEntry.Nearby)
        val hasLocation = isPermissionGroupGranted(context, PermissionEntry.Location)
        // The needed flags use the same API bounds as getMissingPermissionGroups, so callers can
        // skip groups that do not apply; the granted value is still computed either way.
        val hasLocationNeeded = Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
        val hasNotification = isPermissionGroupGranted(context, PermissionEntry.Notification)
        val hasNotificationNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        val canDrawOverlays = android.provider.Settings.canDrawOverlays(context)
        // False when the service is missing or the call throws.
        val ignoreBattery = runCatching {
            val pm = context.getSystemService(PowerManager::class.java)
            pm?.isIgnoringBatteryOptimizations(context.packageName) == true
        }.getOrDefault(false)
        val prefs = context.getSharedPreferences("alletro_permissions", android.content.Context.MODE_PRIVATE)
        // Defaults to false when the key was never written.
        val optionalDismissed = prefs.getBoolean("optional_dismissed", false)
        // Null is passed through as unknown autostart state.
        val autoStartVisible = queryAutoStartVisible(context)
        val hasNotificationAccess = runCatching {
            NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
        }.getOrDefault(false)
        // Arguments are positional, so their order must match the PermissionState constructor
        // exactly.
        return PermissionState(
            hasNearby,
            hasLocation,
            hasLocationNeeded,
            hasNotification,
            hasNotificationNeeded,
            canDrawOverlays,
            ignoreBattery,
            optionalDismissed,
            autoStartVisible,
            hasNotificationAccess,
        )
    }
}

/** Decodes the parameter as UTF-8 text, dropping trailing NUL bytes; null when it is empty. */
fun Param.asUtf8String(): String? {
    val bytes = value
    // Empty input gives null, but an all-NUL value trims to length 0 and gives an empty string
    // instead.
    if (bytes.isEmpty()) return null
    var length = bytes.size
    // Only trailing NULs are dropped: [0x41, 0x42, 0, 0] becomes "AB", and interior zeros are
    // kept.
    while (length > 0 && bytes[length - 1] == 0.toByte()) length--
    return String(bytes.copyOf(length), Charsets.UTF_8)
}

/** Reads the parameter as big-endian 16-bit values; empty unless the length is a non-zero even number. */
fun Param.asUInt16List(): List<Int> {
    val bytes = value
    // Sizes 0, 1 and 3 all give an empty list rather than a partial one.
    if (bytes.size < 2 || bytes.size % 2 != 0) return emptyList()
    val count = bytes.size / 2
    val list = ArrayList<Int>(count)
    for (index in 0 until count) {
        val offset = index * 2
        // Masking with 0xff stops sign extension: bytes 0x01, 0xFF give 256 + 255 = 511 rather
        // than a negative value.
        list.add(((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff))
    }
    return list
}

/** First byte of the parameter as an unsigned value, or null when it is empty. */
fun Param.firstUInt8(): Int? = value.firstOrNull()?.let { it.toInt() and 0xff }

/** Sender name for the given profile; capped at 63 UTF-8 bytes without splitting a code point. */
@Throws(IOException::class)
fun senderName(profileId: String, name: String): String {
    // Any other profile gets the fixed "sender" and the name is ignored.
    if (profileId != "bmw_id85") return "sender"
    val cleaned = buildString {
        for (c in name) {
            // Control characters are removed before trim, so trim then strips only the outer
            // whitespace.
            if (!Character.isISOControl(c)) append(c)
        }
    }.trim()
    val source = cleaned.ifEmpty { "AlleTro" }
    val result = StringBuilder()
    var byteCount = 0
    var index = 0
    while (index < source.length) {
        // Walking by code point keeps surrogate pairs together, so a character outside the BMP is
        // never cut in half.
        val codePoint = source.codePointAt(index)
        val chunk = String(Character.toChars(codePoint))
        byteCount += chunk.toByteArray(Charsets.UTF_8).size
        // The running total is checked before appending: at 62 bytes, a 3-byte character brings it
        // to 65, so the loop stops and 62 bytes are returned.
        if (byteCount > 63) break
        result.append(chunk)
        index += Character.charCount(codePoint)
    }
    return result.toString()
}

fun isWinplayDevice(profileId: String, deviceName: String?): Boolean {
    // A null name becomes empty, so only the profile id can match; Locale.ROOT keeps lowercasing
    // independent of the device locale.
    val lower = (deviceName ?: "").lowercase(Locale.ROOT)
    return profileId == "winplay" || lower.contains("winplay") || lower.contains("diplay")
}

/** Splits Wi-Fi iAP2 output into frames: fixed 6-byte DETECT frames and length-prefixed link frames. */
fun splitWifiIap2Output(bytes: ByteArray): ArrayList<ByteArray> {
    val frames = ArrayList<ByteArray>()
    var offset = 0
    while (offset < bytes.size) {
        // Each frame must start with byte 0xFF and have at least 4 bytes left; require throws
        // IllegalArgumentException otherwise.
        require(bytes.size - offset >= 4 && bytes[offset] == (-1).toByte()) { "invalid Wi-Fi iAP2 output header" }
        val length = when (bytes[offset + 1].toInt() and 0xff) {
            0x55 -> {
                // If fewer than 6 bytes remain, the copied range is shorter than the constant and
                // the comparison fails, so a truncated DETECT frame throws.
                require(
                    bytes.copyOfRange(offset, minOf(offset + 6, bytes.size))
                        .contentEquals(byteArrayOf(-1, 0x55, 2, 0, -18, 0x10))
                ) { "invalid DETECT output" }
                6
            }
            0x5A -> {
                // The big-endian length in bytes 2–3 covers the whole frame, header included:
                // 0x00, 0x0C means 12 bytes from offset.
                val linkLength = ((bytes[offset + 2].toInt() and 0xff) shl 8) or (bytes[offset + 3].toInt() and 0xff)
                require(linkLength >= 9) { "invalid link length" }
                linkLength
            }
            else -> error("unknown Wi-Fi iAP2 output frame")
        }
        val end = length + offset
        // A truncated last frame throws, so frames already collected are discarded along with it.
        require(end <= bytes.size) { "incomplete Wi-Fi iAP2 output frame" }
        frames.add(bytes.copyOfRange(offset, end))
        offset = end
    }
    return frames
}

/** "true"/"false" for whether the current SSID equals the target, or "unknown" when there is no usable SSID. */
fun ssidMatch(ssid: String?, target: String): String {
    // Quotes are stripped only when present at both ends: "\"Home\"" becomes Home.
    val cleaned = ssid?.removeSurrounding("\"")
    return if (cleaned != null && !cleaned.isBlank() && cleaned != "<unknown ssid>") {
        (cleaned == target).toString()
    } else {
        "unknown"
    }
}
