package app.car.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.bluetooth.CarComponents
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import app.theme.AppColors
import io.github.alletro.session.SessionManager

/*
 * 设置分类页：我的车机、画面与声音、权限与后台、高级设置的内容。
 * Readable forms of DeviceRowContent, HeadUnitListContent kind 1, the target-car and manual-address
 * editors (PairingPanel, PairingPanelLambda variants 2 and 3) and the pairing steps.
 */

/** 高级设置：手动蓝牙地址与诊断日志。 */
@Composable
fun AdvancedContent() {
    BluetoothIdentitySection()
    CarComponents.glassPanel(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
        DiagnosticsSection()
    }
}

// ---- 高级设置 ----

/** 手动蓝牙地址（PairingPanelLambda variant 2）及其编辑面板。 */
@Composable
fun BluetoothIdentitySection() {
    val version = ObservationManager.version.intValue
    val editing = remember { mutableStateOf<Any?>(false) }
    val savedAddress = remember(version, editing.value) { SettingsStore.getManualBtMac() }
    val fallbackId = remember { SettingsStore.getOrCreateStableDeviceId() }
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = savedAddress ?: "自动",
                    color = if (savedAddress != null) AppColors.accent() else AppColors.textPrimary(),
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = if (savedAddress != null) "已保存，下次连接继续使用此地址" else "自动获取地址；备用标识为 $fallbackId",
                    color = AppColors.textSecondary(),
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(12.dp))
            CarComponents.HapticPill("填写", { editing.value = true }, Modifier.height(44.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Shizuku 读到真实地址后自动保存。使用备用标识时，首次成功写出视频帧后保存。可手动修改或清除，改动在下次连接生效。",
            color = AppColors.textSecondary().copy(alpha = 0.75f),
            maxLines = 3,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    if (editing.value == true) {
        val addressState = remember { mutableStateOf<Any?>(savedAddress.orEmpty()) }
        Dialog(onDismissRequest = { editing.value = false }) {
            CarComponents.glassPanel(Modifier.fillMaxWidth()) {
                Text("手动蓝牙地址", color = AppColors.textPrimary(), style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(16.dp))
                SettingsCard(addressState.value as String, VideoSettingsInputHandler(addressState, 0), "蓝牙 MAC（AA:BB:CC:DD:EE:FF）", 2)
                Spacer(Modifier.height(20.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Clear (SettingsActions kind 3): publish no address and drop the session override.
                    CarComponents.cardButton("清除", {
                        SettingsStore.publishAddress(null)
                        SessionManager.setOverride(null)
                        editing.value = false
                    }, Modifier.height(44.dp), primary = false, contentColor = AppColors.accent())
                    Spacer(Modifier.weight(1f))
                    CarComponents.cardButton("取消", { editing.value = false }, Modifier.height(44.dp), primary = false,
                        contentColor = AppColors.textSecondary(), color = AppColors.buttonSurface())
                    Spacer(Modifier.width(10.dp))
                    val onSave = remember(editing) { VideoSettingsInputHandler(editing, 1) }
                    CarComponents.cardButton("保存", { onSave(addressState.value) }, Modifier.height(44.dp))
                }
            }
        }
    }
}
