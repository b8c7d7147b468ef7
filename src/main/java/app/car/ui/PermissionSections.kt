package app.car.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.bluetooth.CarComponents
import app.headunit.SettingsNavigator
import app.permission.PermissionEntry
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import app.theme.AppColors
import app.util.PermissionHelper
import io.github.alletro.carui.MusicBridge
import io.github.alletro.session.DeviceSession
import io.github.alletro.session.SessionManager
import shizuku.shell.ShizukuPhase
import shizuku.shell.ShizukuTools

/*
 * 权限与后台（PermissionScreenContent、ShizukuStatusPanel）和画面来源（ShizukuSetupPanel）。
 */

/** 权限分组在提示里的名称。 */
private fun PermissionEntry.title(): String = when (this) {
    PermissionEntry.Nearby -> "附近设备"
    PermissionEntry.Location -> "定位"
    PermissionEntry.Notification -> "通知"
    PermissionEntry.Microphone -> "麦克风"
}

/** 权限与后台：必需权限、补授、系统设置页与 Shizuku 授权。 */
@Composable
fun PermissionSection() {
    val context = LocalContext.current
    // Bumped by 重新检查 and by every permission result, so the states below are read again.
    val grantState = remember { mutableIntStateOf(0) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        grantState.intValue++
    }
    val missing = remember(grantState.intValue) { PermissionHelper.getMissingPermissionGroups(context) }
    val permissionState = remember(grantState.intValue) { PermissionHelper.getPermissionStatus(context) }
    val allGranted = missing.isEmpty()
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (allGranted) "必需权限已就绪" else "缺 ${missing.size} 项必需权限",
                    color = if (allGranted) AppColors.success() else AppColors.warning(),
                    style = MaterialTheme.typography.titleSmall,
                )
                // For example, [A, B] gives "A、B 未授予——对应功能会静默失效".
                Text(
                    if (allGranted) "附近设备与通知已授予" else missing.joinToString("、") { it.title() } + " 未授予——对应功能会静默失效",
                    color = AppColors.textSecondary(),
                    maxLines = 3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "重新检查",
                Modifier.clickable { grantState.intValue++ }.padding(8.dp, 6.dp),
                color = AppColors.accent(),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The grant button appears only when something is missing.
        if (!allGranted) {
            Spacer(Modifier.height(10.dp))
            CarComponents.cardButton("补授缺失权限", { requestMissing(missing, launcher) }, Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(8.dp))
        HorizontalDivider(thickness = 0.5.dp, color = AppColors.divider())
        // A null auto-start state could not be read and shows "去设置"; the footnote explains it.
        val autoStart = permissionState.autoStart
        CarComponents.navigationRow("自启动", if (autoStart == true) "已允许" else if (autoStart == false) "已禁止" else "去设置") {
            SettingsNavigator(context, 10).invoke()
        }
        CarComponents.navigationRow("电池优化白名单", if (permissionState.batteryWhitelisted) "已加入" else "去设置") {
            SettingsNavigator(context, 11).invoke()
        }
        CarComponents.navigationRow("悬浮窗（后台启动豁免）", if (permissionState.overlayAllowed) "已允许" else "去设置") {
            SettingsNavigator(context, 12).invoke()
        }
        CarComponents.navigationRow("音乐卡片通知使用权", if (MusicBridge.hasAccess(context)) "已授予" else "去设置") {
            SettingsNavigator(context, 13).invoke()
        }
        CarComponents.navigationRow("系统权限页", "打开") { SettingsNavigator(context, 14).invoke() }
        Text(
            "自启动、电池白名单属系统专有设置，部分系统不提供查询接口，显示「去设置」不代表未开启。",
            color = AppColors.textSecondary(),
            style = MaterialTheme.typography.labelSmall,
        )
    }
    ShizukuStatusCard(grantState)
}

/** 补授缺失权限（TaskDispatcher kind 7）：各组的权限去重后一次申请；没有缺失时不申请。 */
private fun requestMissing(missing: List<PermissionEntry>, launcher: ActivityResultLauncher<Array<String>>) {
    val permissions = missing.flatMap { PermissionHelper.getPermissionsForGroup(it).toList() }.distinct()
    if (permissions.isNotEmpty()) launcher.launch(permissions.toTypedArray())
}

/** Shizuku 状态卡（ShizukuStatusPanel）：状态点、标题、说明和当前阶段的一个按钮。 */
@Composable
private fun ShizukuStatusCard(recheck: MutableIntState) {
    val context = LocalContext.current
    val status = remember(recheck.intValue) { ShizukuTools.getStatus(context) }
    val contentColor = if (status == ShizukuPhase.Ready) AppColors.success() else AppColors.warning()
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CarComponents.statusDot(contentColor)
            Spacer(Modifier.width(8.dp))
            Text(
                when (status) {
                    ShizukuPhase.NotInstalled -> "未检测到 Shizuku"
                    ShizukuPhase.NotRunning -> "Shizuku 已安装但服务未启动"
                    ShizukuPhase.NotGranted -> "Shizuku 服务在运行"
                    ShizukuPhase.Ready -> "Shizuku 已授权"
                },
                Modifier.weight(1f),
                color = AppColors.textPrimary(),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(if (status == ShizukuPhase.Ready) "已授权" else "未授权", color = contentColor, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            when (status) {
                ShizukuPhase.NotInstalled -> "自绘车机 UI 必须先安装 Shizuku，再启动服务并授权 AlleTro。点击安装可前往 GitHub 最新发布页。"
                ShizukuPhase.NotRunning -> "需要先打开 Shizuku 并启动服务（无线调试配对，或 root 启动）。"
                ShizukuPhase.NotGranted -> "点下方按钮会弹出 Shizuku 的授权框；若没弹，请先在 Shizuku 里确认服务已启动。"
                ShizukuPhase.Ready -> "自绘 UI 所需授权已完成；CarWith 无需此项。"
            },
            color = AppColors.textSecondary(),
            maxLines = 3,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        val modifier = Modifier.fillMaxWidth()
        when (status) {
            ShizukuPhase.NotInstalled -> CarComponents.cardButton("安装 Shizuku", { SettingsNavigator(context, 15).invoke() }, modifier)
            ShizukuPhase.NotRunning -> CarComponents.cardButton("打开 Shizuku 并启动服务", { SettingsNavigator(context, 16).invoke() }, modifier)
            // Request the permission, then read the status again (StateAction kind 4).
            ShizukuPhase.NotGranted -> CarComponents.cardButton(
                "请求授权", { ShizukuTools.requestPermission2 { recheck.intValue++ } }, modifier,
            )
            ShizukuPhase.Ready -> CarComponents.cardButton("重新检查", { recheck.intValue++ }, modifier, primary = false)
        }
    }
}

/** 画面来源（ShizukuSetupPanel）：自绘车机 UI（需要 Shizuku）或 CarWith；会话进行中不能切换。 */
@Composable
fun ModeSection() {
    val context = LocalContext.current
    val snapshot by SessionManager.sessionState.collectAsState()
    val version = ObservationManager.version.intValue
    val recheck = remember { mutableIntStateOf(0) }
    val setupStatus = remember(snapshot, version, recheck.intValue) { DeviceSession.read(context, snapshot) }
    val phase = remember(recheck.intValue) { ShizukuTools.getStatus(context) }
    val shizukuReady = phase == ShizukuPhase.Ready
    val selectedMode = remember(version) { SettingsStore.requirePrefs().getString("car_source", "car_ui") ?: "car_ui" }
    val sessionActive = setupStatus.isActive()
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        if (sessionActive) {
            Text("请先断开当前会话，再切换画面来源", color = AppColors.warning(), style = MaterialTheme.typography.bodyMedium)
        }
        Text("自绘车机 UI", color = AppColors.textPrimary(), style = MaterialTheme.typography.titleMedium)
        Text(
            if (shizukuReady) "地图与音乐界面，需要 Shizuku 已启动并授权。" else "地图、音乐卡片与 Dock。必须先完成 Shizuku 安装、启动和授权。",
            color = AppColors.textSecondary(),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        // The mode button appears only once Shizuku is granted; before that, the current step and its action.
        if (setupStatus.shizukuGranted) {
            CarComponents.cardButton(
                if (selectedMode == "car_ui") "已选择自绘车机 UI" else "选择自绘车机 UI",
                { selectMode(sessionActive, context, "car_ui") },
                Modifier.fillMaxWidth(),
                enabled = !sessionActive,
                primary = selectedMode == "car_ui",
            )
        } else {
            Text(
                when (phase) {
                    ShizukuPhase.NotInstalled -> "第 1 步：下载并安装 Shizuku；第 2 步：启动服务；第 3 步：授权 AlleTro。"
                    ShizukuPhase.NotRunning -> "已安装：请在 Shizuku 内通过无线调试或 root 启动服务，再返回申请授权。"
                    ShizukuPhase.NotGranted -> "服务已启动：请申请授权，在 Shizuku 弹窗中允许 AlleTro。"
                    ShizukuPhase.Ready -> "授权已完成，正在更新状态。"
                },
                color = AppColors.warning(),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            CarComponents.cardButton(
                when (phase) {
                    ShizukuPhase.NotInstalled -> "前往 GitHub 下载 Shizuku 最新版"
                    ShizukuPhase.NotRunning -> "打开 Shizuku，启动服务"
                    ShizukuPhase.NotGranted -> "申请 Shizuku 授权"
                    ShizukuPhase.Ready -> "重新检查授权"
                },
                { shizukuStep(context, phase) { recheck.intValue++ } },
                Modifier.fillMaxWidth(),
                enabled = !sessionActive,
                primary = false,
            )
        }
        Spacer(Modifier.height(16.dp))
        HorizontalDivider(color = AppColors.outline().copy(alpha = 0.5f))
        Spacer(Modifier.height(16.dp))
        Text("CarWith 模式", color = AppColors.textPrimary(), style = MaterialTheme.typography.titleMedium)
        val carWithAvailable = setupStatus.carWithAvailable
        Text(
            if (carWithAvailable) {
                "已检测到系统 CarWith，无需 Shizuku。画面尺寸请在 CarWith 中设置。"
            } else {
                "未检测到可用的系统 CarWith（com.miui.carlink），当前设备无法选择此模式。"
            },
            color = if (carWithAvailable) AppColors.textSecondary() else AppColors.warning(),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        CarComponents.cardButton(
            if (selectedMode == "carwith") "已选择 CarWith" else "选择 CarWith",
            { selectMode(sessionActive, context, "carwith") },
            Modifier.fillMaxWidth(),
            enabled = !sessionActive && carWithAvailable,
            primary = selectedMode == "carwith",
        )
        if (carWithAvailable) ConnectionSettings()
        if (!shizukuReady) {
            Spacer(Modifier.height(8.dp))
            Text("从安装或授权页面返回后会自动重新检查。", color = AppColors.textSecondary(), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** CarWith 连接设置：打开 CarWith 的投屏设置页。 */
@Composable
fun ConnectionSettings() {
    val context = LocalContext.current
    Spacer(Modifier.height(8.dp))
    CarComponents.cardButton("打开 CarWith 设置", { SettingsNavigator(context, 9).invoke() }, Modifier.fillMaxWidth(), primary = false)
}

/** 选择画面来源（ModeSelectAction）：会话进行中不改；否则保存 car_source 并通知设置观察方。 */
private fun selectMode(sessionActive: Boolean, context: Context, source: String) {
    if (sessionActive) return
    SettingsStore.requirePrefs().edit().putString("car_source", source).apply()
    ObservationManager.refresh()
}

/** Shizuku 当前步骤的动作（TaskDispatcher kind 5）：就绪时只重新检查。 */
private fun shizukuStep(context: Context, phase: ShizukuPhase, onReady: () -> Unit) {
    when (phase) {
        ShizukuPhase.NotInstalled -> ShizukuTools.openDownloadPage(context)
        ShizukuPhase.NotGranted -> ShizukuTools.requestPermission2 { onReady() }
        ShizukuPhase.NotRunning -> ShizukuTools.startManager(context)
        ShizukuPhase.Ready -> onReady()
    }
}
