package app.permission

/** 权限与系统设置的快照，由 PermissionHelper.getPermissionStatus 读取。 */
data class PermissionState(
    val nearbyDevicesGranted: Boolean,
    val locationGranted: Boolean,
    /** 定位权限只在 Android 12L 及以下需要。 */
    val locationRequired: Boolean,
    val notificationGranted: Boolean,
    /** 通知权限从 Android 13 起需要。 */
    val notificationRequired: Boolean,
    val overlayAllowed: Boolean,
    val batteryWhitelisted: Boolean,
    val optionalDismissed: Boolean,
    /** 自启动状态；读不到时为 null。 */
    val autoStart: Boolean?,
    val notificationListenerGranted: Boolean,
)
