package app.car.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.bluetooth.CarComponents
import app.headunit.SettingsNavigator
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import app.theme.AppColors
import io.github.alletro.session.DeviceSession
import io.github.alletro.session.SessionManager
import shizuku.shell.ShizukuPhase
import shizuku.shell.ShizukuTools

/*
 * 画面来源（ShizukuSetupPanel）与 CarWith 连接设置。
 */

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
