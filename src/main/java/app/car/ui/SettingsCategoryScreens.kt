package app.car.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.bluetooth.CarComponents
import app.headunit2.HeadUnitCatalog
import app.headunit2.HeadUnitProfile
import app.headunit2.HeadUnitProfiles
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import app.theme.AppColors
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.launch

/*
 * 设置分类页：我的车机、画面与声音、权限与后台、高级设置的内容。
 * Readable forms of DeviceRowContent, HeadUnitListContent kind 1, the target-car and manual-address
 * editors (PairingPanel, PairingPanelLambda variants 2 and 3) and the pairing steps.
 */

/** 一个设置分类的全部内容。 */
@Composable
fun CategoryContent(category: SettingsCategory) {
    when (category) {
        SettingsCategory.Car -> {
            GeneralSection()
            TargetCarSection()
        }
        SettingsCategory.Display -> {
            ModeSection()
            DisplaySection()
        }
        SettingsCategory.Appearance -> AppearanceSection()
        SettingsCategory.Permissions -> PermissionSection()
        SettingsCategory.Advanced -> {
            BluetoothIdentitySection()
            CarComponents.glassPanel(Modifier.fillMaxWidth(), contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)) {
                DiagnosticsSection()
            }
        }
    }
}

// ---- 我的车机 ----

/** 车机型号（档案列表与远程更新）和首次配对步骤。 */
@Composable
fun GeneralSection() {
    val version = ObservationManager.version.intValue
    val selectedId = remember { mutableStateOf(SettingsStore.getHeadUnitProfile()) }
    val expanded = remember { mutableStateOf(false) }
    val profiles = remember(version) { HeadUnitCatalog.mergeRemote() }
    val current = profiles.firstOrNull { it.id == selectedId.value } ?: HeadUnitCatalog.current
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        CarComponents.navigationRow("车机型号", current.label) { expanded.value = !expanded.value }
        if (expanded.value) {
            profiles.forEach { profile ->
                DeviceRow(profile, profile.id == selectedId.value) { selectProfile(profile, selectedId, expanded) }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = AppColors.divider())
        RemoteProfilesRow()
    }
    CarComponents.glassPanel(Modifier.fillMaxWidth()) { PairingComposables(1).invoke() }
}

/** 一个车机档案行（DeviceRowContent）：名称、摘要与说明，选中的显示对勾。 */
@Composable
private fun DeviceRow(item: HeadUnitProfile, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                item.label,
                color = if (selected) AppColors.accent() else AppColors.textPrimary(),
                style = MaterialTheme.typography.titleSmall,
            )
            // A remote, unverified profile with summary "S" shows "S · 远程 · 未实测".
            val summary = buildString {
                append(item.model)
                if (HeadUnitProfiles.isSupported(item.id)) append(" · 远程")
                if (!item.verified) append(" · 未实测")
            }
            Text(summary, color = AppColors.textSecondary(), style = MaterialTheme.typography.labelSmall)
            Text(item.notes, color = AppColors.textSecondary(), style = MaterialTheme.typography.labelSmall, maxLines = 2)
        }
        if (selected) Text("✓", color = AppColors.accent(), style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * 选用一个车机档案（SessionTask kind 2）：保存 id，正在进行的会话重启，通知设置观察方，再收起列表。
 */
private fun selectProfile(profile: HeadUnitProfile, selectedId: MutableState<String>, expanded: MutableState<Boolean>) {
    SettingsStore.requirePrefs().edit().putString("head_unit_profile", profile.id).apply()
    SessionManager.restart(null, "head_unit_profile")
    ObservationManager.refresh()
    selectedId.value = profile.id
    expanded.value = false
}

/** 「从 GitHub 更新车型列表」行（HeadUnitListContent kind 1），点按拉取远程档案。 */
@Composable
private fun RemoteProfilesRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val updating = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val attempts = remember { mutableStateOf(0) }
    val done = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clickable(enabled = !updating.value) {
            updating.value = true
            scope.launch { ArchiveRefreshAction(context, updating, status, attempts, done) }
        }.padding(vertical = 12.dp),
    ) {
        Text(
            if (updating.value) "正在更新车型列表…" else "从 GitHub 更新车型列表",
            color = if (updating.value) AppColors.textSecondary() else AppColors.textPrimary(),
            style = MaterialTheme.typography.bodyLarge,
        )
        // A status message replaces the computed summary; it is red when it reports a failure.
        val message = status.value
        val line = message ?: run {
            val lastCheckAt = SettingsStore.requirePrefs().getLong("head_unit_remote_at", 0L)
            HeadUnitProfiles.reload()
            if (lastCheckAt <= 0) {
                "尚未更新过（仅内置 ${HeadUnitCatalog.builtinProfiles.size} 个）"
            } else {
                "已缓存 ${HeadUnitProfiles.profiles.size} 个远程档案 · " + formatRelativeTime(lastCheckAt)
            }
        }
        Text(
            line,
            color = if (message != null && message.contains("失败")) AppColors.danger() else AppColors.textSecondary(),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** 距今多久："刚刚"、"N 分钟前"、"N 小时前"、"N 天前"。 */
fun formatRelativeTime(at: Long): String {
    val minutes = (System.currentTimeMillis() - at).coerceAtLeast(0L) / 60_000L
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "$minutes 分钟前"
        minutes < 24 * 60 -> "${minutes / 60} 小时前"
        else -> "${minutes / (24 * 60)} 天前"
    }
}

/** 目标车机：当前的 MAC 与名称，点按打开编辑面板（PairingPanel）。 */
@Composable
fun TargetCarSection() {
    val version = ObservationManager.version.intValue
    val editing = remember { mutableStateOf(false) }
    val mac = remember(version) { SettingsStore.targetCarMac }
    val name = remember(version) { SettingsStore.requirePrefs().getString("target_car_name", null) }
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        CarComponents.navigationRow("目标车机", mac?.let { listOfNotNull(name, it).joinToString(" · ") } ?: "未指定") {
            editing.value = true
        }
    }
    if (editing.value) {
        val macState = remember { mutableStateOf(mac.orEmpty()) }
        val nameState = remember { mutableStateOf(name.orEmpty()) }
        val save: (String, String) -> Unit = { bt, car ->
            // A malformed MAC is refused by saveTarget and the panel stays open.
            if (SessionManager.saveTarget(bt, car)) {
                ObservationManager.refresh()
                editing.value = false
            }
        }
        Dialog(onDismissRequest = { editing.value = false }) {
            CarComponents.glassPanel(Modifier.fillMaxWidth()) {
                PairingPanel(
                    macState, nameState,
                    onClear = { save("", "") },
                    onCancel = { editing.value = false },
                    onSave = save,
                ).Content()
            }
        }
    }
}

/** 输入框（蓝牙 MAC 为 kind 2，名称为 kind 1）。 */
@Composable
internal fun SettingsCard(value: String, onValueChange: (String) -> Unit, label: String, kind: Int) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (kind == 2) {
            KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = KeyboardType.Ascii)
        } else {
            KeyboardOptions.Default
        },
    )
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
