/*
 * Builds the setup cards for the home screen. SetupStatusSection lists session.warnings(), then
 * always shows the auto-connect switch, and shows the permission guide only while warnings exist.
 * PermissionSetupSection counts the missing required permissions and hides itself once none are
 * missing and the optional items were dismissed. Its grant-all action requests every missing
 * permission in one call through grantAllMissing. LoadingCard is a separate placeholder that shows
 * until data arrives.
 */
package app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.bluetooth.CarComponents
import app.bluetooth.PermissionGuidePanel
import app.permission.PermissionState
import app.session.SessionSnapshot
import app.theme.AppColors
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import io.github.alletro.session.DeviceSession
import io.github.alletro.session.SessionManager

/**
 * 启动条件：逐项列出还缺什么；有缺项时权限引导紧随其后（没有缺项时它排在首页靠后的位置）。
 */
@Composable
fun SetupStatusSection(
    session: DeviceSession,
    onDismiss: () -> Unit,
    uiState: SessionSnapshot,
    permissionState: PermissionState,
    enabled: Boolean,
    onItemSelected: (Array<String>) -> Unit,
    onRetry: () -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit,
    onAction: () -> Unit,
) {
    // The warnings are read once per composition and used both for the list and for deciding
    // whether the permission card appears.
    val warnings = session.warnings()
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        CarComponents.caption("启动条件")
        Spacer(Modifier.height(6.dp))
        if (warnings.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CarComponents.statusDot(AppColors.success())
                Text("启动条件已满足", color = AppColors.textPrimary(), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            warnings.forEach { item ->
                Row(
                    modifier = Modifier.padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CarComponents.statusDot(AppColors.warning())
                    Text(item, color = AppColors.textPrimary(), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
    // This card is shown whether or not there are warnings.
    AutoConnectSection(session)
    if (warnings.isNotEmpty()) {
        PermissionSetupSection(permissionState, enabled, onItemSelected, onRetry, onClear, onBack, onAction)
    }
}

/**
 * 上车自动连接（PairingPanelLambda variant 1）：启动条件（含悬浮窗）不全时只能关闭。开关读保存的设置，
 * 切换后由 AutoConnectToggleTask 写入，设置页随之重读。
 */
@Composable
fun AutoConnectSection(session: DeviceSession) {
    val context = LocalContext.current
    // Reading intValue subscribes this composition to the version. A change recomposes the card,
    // and the new key on the remember below re-reads the stored setting.
    val version = ObservationManager.version.intValue
    val readiness = session.startupReadiness
    // The value is cached per version. It only changes after the version changes, not directly
    // when the switch is flipped.
    val checked = remember(version) { SettingsStore.isAutoConnectOnBt }
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        // The subtitle is one fixed text when ready; otherwise it is a prefix followed by
        // readiness.blockingItems joined with a separator. The switch is enabled when ready or
        // already checked, so a switched-on setting can still be turned off while conditions are
        // missing, but it cannot be turned on.
        CarComponents.switchRow(
            "上车自动连接",
            if (readiness.isReady) "\u542f\u52a8\u6761\u4ef6\u5df2\u6ee1\u8db3\uff0c\u53ef\u5f00\u542f\u5f85\u673a\u76d1\u542c\u4e0e\u81ea\u52a8\u91cd\u8fde" else "\u8bf7\u5148\u5b8c\u6210\uff1a" + readiness.blockingItems.joinToString("\uff1b"),
            checked,
            { SessionManager.setAutoConnectOnBt(context, it) },
            enabled = readiness.isReady || checked,
        )
    }
}

/**
 * 权限引导卡片。[enabled] 表示系统定位服务已开启；[onItemSelected] 申请一组运行时权限；其余依次打开
 * 通知使用权、悬浮窗、电池优化与自启动页面。选择「不再提示这些可选项」且必需权限齐全后不再显示。
 */
@Composable
fun PermissionSetupSection(
    permissionState: PermissionState,
    enabled: Boolean,
    onItemSelected: (Array<String>) -> Unit,
    onRetry: () -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit,
    onAction: () -> Unit,
) {
    val context = LocalContext.current
    // The remember is keyed on permissionState, so a new state object resets the flag to its
    // stored optionalDismissed. The panel changes the flag through hostState.
    val dismissed = remember(permissionState) { mutableStateOf(permissionState.optionalDismissed) }
    // Location counts as missing when it is required and either the permission is absent or the
    // location service is off. Example: nearby granted, location granted but service off,
    // notifications not required gives a count of 1.
    val missingCount = listOf(
        !permissionState.nearbyDevicesGranted,
        permissionState.locationRequired && !(permissionState.locationGranted && enabled),
        permissionState.notificationRequired && !permissionState.notificationGranted,
    ).count { it }
    // The card hides only when both conditions hold. With anything missing it stays visible even
    // after the user dismissed it.
    if (missingCount == 0 && dismissed.value) return
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        // The generic callbacks map to the panel's buttons as follows: onRetry to the music card,
        // onClear to the floating window, onBack to battery, and onAction to auto-start.
        PermissionGuidePanel(
            permissionState = permissionState,
            permissionActions = onItemSelected,
            locationServiceEnabled = enabled,
            context = context,
            onMusicCardClick = onRetry,
            onFloatingWindowClick = onClear,
            onBatteryClick = onBack,
            onAutoStartClick = onAction,
            missingCount = missingCount,
            onGrantAllClick = { grantAllMissing(context, onItemSelected) },
            hostState = dismissed,
        )
    }
}

/** 请求全部缺少的必需权限（各组去重后一次申请）；没有缺项时不申请。 */
internal fun grantAllMissing(context: android.content.Context, request: (Array<String>) -> Unit) {
    // Groups can share permissions, so distinct keeps each permission string once in the request.
    val missing = app.util.PermissionHelper.getMissingPermissionGroups(context)
        .flatMap { app.util.PermissionHelper.getPermissionsForGroup(it).toList() }
        .distinct()
    if (missing.isNotEmpty()) request(missing.toTypedArray())
}

/** Placeholder card of the diagnostics column until a connected session sends its first snapshot. */
@Composable
fun LoadingCard(modifier: Modifier?) {
    // When a modifier is passed it replaces the default fillMaxWidth entirely.
    CarComponents.glassPanel(modifier ?: Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CarComponents.statusDot(AppColors.textSecondary(), dotSize = 6.dp)
            Text("连接阶段", color = AppColors.textPrimary(), style = MaterialTheme.typography.titleSmall)
            // The weighted spacer pushes the second text to the end of the row.
            Spacer(Modifier.weight(1f))
            Text("等待数据", color = AppColors.textSecondary(), style = MaterialTheme.typography.labelSmall)
        }
    }
}
