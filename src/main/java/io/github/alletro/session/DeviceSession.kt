package io.github.alletro.session

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import androidx.core.location.LocationManagerCompat
import app.permission.PermissionEntry
import app.prefs.SettingsStore
import app.session.Connected
import app.session.Negotiating
import app.session.SessionSnapshot
import app.util.PermissionHelper

/**
 * 首页用的本机启动条件：缺少的权限、蓝牙 / Wi-Fi / 定位开关、画面来源所需的 Shizuku 或 CarWith，
 * 以及会话是否正在进行。
 */
class DeviceSession internal constructor(
    private val readiness: StartupReadiness,
    private val active: Boolean,
) {
    val shizukuGranted: Boolean get() = readiness.shizukuReady

    val carWithAvailable: Boolean get() = readiness.carWithInstalled

    /**
     * What still keeps a session from starting. The overlay is left out here: it is needed only for
     * the automatic wake-up, a manual start works without it.
     */
    fun warnings(): List<String> = readiness.copy(overlayAllowed = true).blockingItems

    /** A session is negotiating or connected. */
    fun isActive(): Boolean = active

    internal val startupReadiness: StartupReadiness get() = readiness

    companion object {
        /** Reads the current conditions from the system and the settings. */
        fun read(context: Context, snapshot: SessionSnapshot): DeviceSession {
            val missing = PermissionHelper.getMissingPermissionGroups(context).map {
                when (it) {
                    PermissionEntry.Nearby -> "授予附近设备权限"
                    PermissionEntry.Location -> "授予定位权限"
                    PermissionEntry.Notification -> "授予通知权限"
                    else -> "授予麦克风权限"
                }
            }
            val bluetoothOn = runCatching {
                context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
            }.getOrDefault(false)
            val wifiOn = runCatching {
                context.applicationContext.getSystemService(WifiManager::class.java)?.isWifiEnabled == true
            }.getOrDefault(false)
            val locationOn = context.getSystemService(LocationManager::class.java)
                ?.let { LocationManagerCompat.isLocationEnabled(it) } == true
            // getPackageInfo throws when CarWith is absent.
            val carWith = runCatching { context.packageManager.getPackageInfo("com.miui.carlink", 0); true }
                .getOrDefault(false)
            val readiness = StartupReadiness(
                source = SettingsStore.requirePrefs().getString("car_source", null),
                missingPermissions = missing,
                bluetoothEnabled = bluetoothOn,
                wifiEnabled = wifiOn,
                locationEnabled = locationOn,
                shizukuReady = snapshot.shizukuReady,
                carWithInstalled = carWith,
                overlayAllowed = android.provider.Settings.canDrawOverlays(context),
            )
            return DeviceSession(readiness, snapshot.link is Negotiating || snapshot.link is Connected)
        }
    }
}
