/*
 * Runs once per process start and sets up global state before any component uses it. It hands the
 * application context to the iAP2 and Bluetooth holders, fixes the media library identifier,
 * installs the settings store and migrates old keys. Then it creates the notification channel and
 * attaches the session layer. Order matters: prefs must be assigned before requirePrefs,
 * CarUiSettings or isAutoConnectOnBt are read, and the session is started only after logging and
 * BluetoothGuard are in place.
 */
package io.github.alletro

import app.bluetooth.discovery.BluetoothGuard
import app.bluetooth2.CarPlayUtils
import app.iap2.AppContextHolder
import app.iap2.InstanceIds
import app.prefs.SettingsStore
import io.github.alletro.carui.CarUiSettings
import io.github.alletro.carui.MusicNotificationListener
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager

// Application：进程启动入口，初始化全局 Context、设置存储与通知渠道。
class AlleTroApp : Application() {
    override fun onCreate() {
        super.onCreate()

        AppContextHolder.context = applicationContext

        // iAP2 媒体库标识持久化：首次启动保存当前值，之后沿用已保存的值。
        val mediaLibraryPrefs = getSharedPreferences("iap2_media_library", MODE_PRIVATE)
        // A saved value takes priority over whatever InstanceIds currently holds. Only when
        // nothing is saved yet is the current value written, so the identifier stays the same
        // across restarts.
        var identifier = mediaLibraryPrefs.getString("identifier", null)
        if (identifier == null) {
            identifier = InstanceIds.instanceId
            mediaLibraryPrefs.edit().putString("identifier", identifier).apply()
        }
        InstanceIds.instanceId = identifier

        // 先注入 Bluetooth/iAP2 层所需的 Context，再初始化偏好设置。
        CarPlayUtils.appContext = applicationContext
        // 双重检查的懒初始化，同时清理已废弃的 proactive_wifi_* 键。
        if (SettingsStore.prefs == null) {
            // The second null check inside the lock stops two racing initialisers from both
            // opening and assigning the preferences.
            synchronized(SettingsStore) {
                if (SettingsStore.prefs == null) {
                    val settings = applicationContext.getSharedPreferences("alletro_settings", MODE_PRIVATE)
                    if (settings.contains("proactive_wifi_reconnect") ||
                        settings.contains("proactive_wifi_session")
                    ) {
                        settings.edit()
                            .remove("proactive_wifi_reconnect")
                            .remove("proactive_wifi_session")
                            .apply()
                    }
                    SettingsStore.prefs = settings
                }
            }
        }

        // 一次性清理旧的监听开关：若曾关闭监听则同时关闭蓝牙自动连接，并把相关组件恢复为默认启用状态。
        if (SettingsStore.requirePrefs().contains("listening_disabled")) {
            // Only a stored true turns auto connect off. A stored false still leads to the
            // component reset and key removal below.
            if (SettingsStore.requirePrefs().getBoolean("listening_disabled", false)) {
                SettingsStore.requirePrefs().edit().putBoolean("auto_connect_on_bt", false).apply()
            }
            listOf(
                "io.github.alletro.autowake.CarBluetoothReceiver",
                "io.github.alletro.carui.MusicNotificationListener",
                "io.github.alletro.autowake.AlleTroService",
            ).forEach { cls ->
                packageManager.setComponentEnabledSetting(
                    ComponentName(packageName, cls),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP,
                )
            }
            // Removing the key means this migration runs at most once.
            SettingsStore.requirePrefs().edit().remove("listening_disabled").apply()
        }

        CarUiSettings.init(this)

        // 创建前台服务通知使用的通知渠道。
        val channel = NotificationChannel(
            "alletro_link",
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "车联会话前台服务通知"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)

        // SessionManager is attached first, and its log function is then handed to BluetoothGuard
        // as the sink for its messages.
        SessionManager.attach(this)
        BluetoothGuard.start(this, SessionManager::log)

        SessionManager.log(
            "DEVICE-NAME: display=${CarPlayUtils.bluetoothDeviceName()}（会话开始时读取，不修改系统蓝牙名）",
        )

        // 开启了蓝牙自动连接时，启动即应用自动模式（等车机并开始会话）。
        if (SettingsStore.isAutoConnectOnBt) {
            SessionManager.start(this)
        }

        // 按当前设置同步音乐通知监听。
        MusicNotificationListener.sync(this)

        RustCoreBridge.nativeIsRunning()
    }
}
