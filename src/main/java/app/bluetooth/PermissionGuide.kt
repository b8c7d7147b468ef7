package app.bluetooth

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.headunit.SettingsNavigator
import app.permission.PermissionEntry
import app.permission.PermissionState
import app.theme.AppColors
import app.util.PermissionHelper

/**
 * 权限引导面板：逐项列出系统对侧载应用默认拒绝的权限，说明用途，并提供一键授予。
 *
 * 分层：
 *  - 必需：附近设备 / 定位 / 通知
 *  - 可选：通知使用权（音乐卡片）、悬浮窗、电池优化白名单、自启动
 *
 * Readable form of the hand-compiled PermissionGuidePanel.kt (left out of the build).
 */
@Composable
fun PermissionGuidePanel(
    permissionState: PermissionState,
    permissionActions: (Array<String>) -> Unit,
    locationServiceEnabled: Boolean,
    context: Context,
    onMusicCardClick: () -> Unit,
    onFloatingWindowClick: () -> Unit,
    onBatteryClick: () -> Unit,
    onAutoStartClick: () -> Unit,
    missingCount: Int,
    onGrantAllClick: () -> Unit,
    hostState: MutableState<Boolean>,
) {
    // 标题行：图标 + 标题 + 状态，垂直居中排列
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The shield takes the danger colour while any required permission is missing.
        Icon(
            Icons.Rounded.Shield,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (missingCount > 0) AppColors.danger() else AppColors.accent(),
        )
        Spacer(Modifier.size(10.dp))
        Text(
            "1. 设置权限",
            modifier = Modifier.weight(1f),
            color = AppColors.textPrimary(),
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            if (missingCount > 0) "缺 $missingCount 项必需" else "可选优化",
            color = if (missingCount > 0) AppColors.danger() else AppColors.textSecondary(),
            style = MaterialTheme.typography.labelSmall,
        )
    }
    Spacer(Modifier.height(4.dp))
    Text(
        "系统对侧载应用默认拒绝通知/定位等权限，需手动授予；否则对应功能会静默失效。",
        color = AppColors.textSecondary(),
        maxLines = 2,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(12.dp))

    // 必需：附近设备 / 定位 / 通知
    val ps = permissionState
    val nearbyAction = remember(permissionActions) {
        { permissionActions(PermissionHelper.getPermissionsForGroup(PermissionEntry.Nearby)) }
    }
    CarComponents.PermissionRow(
        "附近设备（蓝牙 + Wi-Fi）",
        "连接车机热点、iAP2 配对、上车自动唤醒",
        ps.nearbyDevicesGranted,
        true,
        nearbyAction,
    )
    if (ps.locationRequired) {
        // Holding the permission is not enough: with the system location service off the row
        // explains this, and it counts as granted only when both are true.
        val locationAction = remember(ps, locationServiceEnabled, context, permissionActions) {
            {
                if (ps.locationGranted && !locationServiceEnabled) {
                    runCatching {
                        context.startActivity(
                            Intent("android.settings.LOCATION_SOURCE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                } else {
                    permissionActions(PermissionHelper.getPermissionsForGroup(PermissionEntry.Location))
                }
                Unit
            }
        }
        CarComponents.PermissionRow(
            "定位",
            if (ps.locationGranted && !locationServiceEnabled) {
                "已授权，但系统定位服务未开启——Android 12 仍连不上热点"
            } else {
                "Android 12/12L 连车机热点需要"
            },
            ps.locationGranted && locationServiceEnabled,
            true,
            locationAction,
        )
    }
    if (ps.notificationRequired) {
        val notificationAction = remember(permissionActions) {
            { permissionActions(PermissionHelper.getPermissionsForGroup(PermissionEntry.Notification)) }
        }
        CarComponents.PermissionRow(
            "通知",
            "前台服务常驻通知；被隐藏时部分系统会回收服务",
            ps.notificationGranted,
            true,
            notificationAction,
        )
    }

    // 可选：音乐卡片 / 悬浮窗 / 电池 / 自启动
    CarComponents.PermissionRow(
        "通知使用权（音乐卡片）",
        "自绘音乐卡片读取播放信息需要；不影响建立连接，CarWith 无需此项",
        ps.notificationListenerGranted,
        false,
        onMusicCardClick,
    )
    Spacer(Modifier.height(6.dp))
    HorizontalDivider(color = AppColors.outline().copy(alpha = 0.5f))
    Spacer(Modifier.height(6.dp))
    CarComponents.PermissionRow(
        "悬浮窗（自动上车连接需要）",
        "允许后台唤醒连接服务；未授权仍可前台手动连接",
        ps.overlayAllowed,
        false,
        onFloatingWindowClick,
    )
    // Once the app is exempted the row shows as granted; before that an ActionRow offers the page.
    if (ps.batteryWhitelisted) {
        CarComponents.PermissionRow("电池优化白名单", "已加入白名单，熄屏后不会被低电耗限流", true, false, onBatteryClick)
    } else {
        CarComponents.ActionRow(
            "电池优化白名单",
            "避免熄屏后被视为低电耗限流；HyperOS 在「应用信息 → 省电策略」里设为无限制",
            onBatteryClick,
        )
    }
    // 自启动状态可能未知（null），此时只给出引导
    val autoStart = ps.autoStart
    if (autoStart == true) {
        CarComponents.PermissionRow("自启动", "已允许；杀进程后仍能收到车机蓝牙广播", true, false, onAutoStartClick)
    } else {
        CarComponents.ActionRow(
            "自启动（HyperOS / MIUI）",
            if (autoStart == false) {
                "当前被系统禁止；未开启时杀进程后收不到蓝牙广播"
            } else {
                "系统专有开关；不开启则杀进程后收不到蓝牙广播（应用无法回读状态）"
            },
            onAutoStartClick,
        )
    }
    // The dismiss link shows only when no required item is missing.
    if (missingCount == 0) {
        Spacer(Modifier.height(4.dp))
        Text(
            "不再提示这些可选项",
            modifier = Modifier
                .clip(MaterialTheme.shapes.small)
                .clickable {
                    context.getSharedPreferences("alletro_permissions", 0)
                        .edit().putBoolean("optional_dismissed", true).apply()
                    hostState.value = true
                }
                .padding(horizontal = 2.dp, vertical = 6.dp),
            color = AppColors.textSecondary(),
            style = MaterialTheme.typography.labelMedium,
        )
    }
    if (missingCount > 0) {
        Spacer(Modifier.height(14.dp))
        CarComponents.cardButton("一键授予必需权限", onGrantAllClick, Modifier.fillMaxWidth())
        Text(
            "权限被拒绝？前往应用设置",
            modifier = Modifier
                .clickable { SettingsNavigator(context, 4)() }
                .padding(top = 8.dp),
            color = AppColors.accent(),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
