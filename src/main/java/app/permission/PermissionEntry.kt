/*
 * The permission groups that PermissionHelper checks one group at a time.
 */
package app.permission

/** 运行时权限分组：附近设备、定位、通知、麦克风。 */
enum class PermissionEntry {
    Nearby,
    Location,
    Notification,
    Microphone,
}
