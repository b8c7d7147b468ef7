/*
 * Small session helpers: startup readiness read from the current session state, the nearby-devices
 * grant and the path of a car's identity file.
 */
package app.permission

import android.content.Context
import app.util.PermissionHelper
import io.github.alletro.session.DeviceSession
import io.github.alletro.session.Location
import io.github.alletro.session.SessionManager
import io.github.alletro.session.StartupReadiness
import support.Bluetooth2LinkSession
import java.io.File
import java.util.Locale

/**
 * 会话用的小工具：启动条件检查、蓝牙权限，以及车机身份文件的位置。
 */
object MathUtil {

    /** 本机当前的启动条件（权限、开关、画面来源、悬浮窗）。 */
    internal fun inspect(context: Context): StartupReadiness =
        DeviceSession.read(context, SessionManager.sessionState.value).startupReadiness

    /** 自动上车连接的启动条件；未满足的项由 [StartupReadiness.unmetConditions] 列出。 */
    internal fun reason(context: Context): StartupReadiness = inspect(context)

    /** 读取车机蓝牙设备（地址、名称）所需的附近设备权限。 */
    fun permissionFor(context: Context): Grant =
        Grant(PermissionHelper.isPermissionGroupGranted(context, PermissionEntry.Nearby))

    /**
     * 车机身份文件的位置：filesDir/airplay_identity/bt_<mac>（冒号去掉、小写）；
     * 没有车机身份时用同一目录下的 [DEFAULT_IDENTITY]，备份键为 null。
     */
    fun createBackupLocation(filesDir: File, identity: String?): Location {
        // Creates the identity directory when it is missing before any file in it is named.
        val dir = File(filesDir, Bluetooth2LinkSession.IDENTITY_DIR).apply { mkdirs() }
        // Trimmed, lowercased and stripped of colons: " AA:BB:CC:DD:EE:FF" becomes
        // "bt_aabbccddeeff".
        val key = identity?.trim()?.lowercase(Locale.ROOT)?.let { "bt_" + it.replace(":", "") }
        // A null identity gives the file "default" and a null key.
        return Location(File(dir, key ?: DEFAULT_IDENTITY), key)
    }

    private const val DEFAULT_IDENTITY = "default"

    data class Grant(val isGranted: Boolean)
}
