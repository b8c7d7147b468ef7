package app.car.ui

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.bluetooth.CarComponents
import app.bluetooth2.CompanionHelper
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import app.theme.AppColors
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.delay
import pairing.PairingManager

/*
 * 增强发现：从已配对的蓝牙设备里选车机，向系统申请配套设备关联（GlassPanelContent2、
 * PermissionItemContent kind 1、PanelContentLambda kind 1、TimeoutToastCoroutine 的可读形式）。
 */

/** 一台已配对的蓝牙设备。 */
private data class BondedDevice(val name: String, val address: String)

/** 系统已配对的蓝牙设备；没有蓝牙或没有权限时为空。 */
private fun bondedDevices(context: Context): List<BondedDevice> = runCatching {
    context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
        .map { BondedDevice(it.name ?: it.address, it.address.uppercase()) }
        .sortedBy { it.name }
}.getOrDefault(emptyList())

/** 车机表里这台车上次连接的时间（"MAC|名称|时间戳"）；没连过为 null。 */
private fun pairedAt(address: String): Long? = SettingsStore.pairedCars
    .firstOrNull { it.substringBefore('|').equals(address, ignoreCase = true) }
    ?.substringAfterLast('|')?.toLongOrNull()

/** 增强发现：车机下拉列表（已配对 / 增强发现标记），选中即设为目标车机并申请关联。 */
@Composable
fun BluetoothDeviceSection() {
    val context = LocalContext.current
    val version = ObservationManager.version.intValue
    val expanded = remember { mutableStateOf(false) }
    // The chosen (name, address), the request in flight and whether the system confirmation opened.
    val selection = remember { mutableStateOf<Pair<String, String>?>(null) }
    val loading = remember { mutableStateOf(false) }
    val requested = remember { mutableStateOf(false) }
    val deviceId = remember { mutableLongStateOf(0L) }
    val message = remember { mutableStateOf<String?>(null) }
    val devices = remember(version, expanded.value) { bondedDevices(context) }
    val associated = remember(version, loading.value) { CompanionHelper.getAssociatedMacs(context) }
    val confirm = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { }
    // TimeoutToastCoroutine: a request with no confirmation after 30 s fails.
    LaunchedEffect(loading.value, requested.value) {
        if (!loading.value || requested.value) return@LaunchedEffect
        delay(30_000L)
        if (loading.value && !requested.value) {
            loading.value = false
            PairingManager.pending?.takeIf { it.second.ticket.id == deviceId.longValue }?.let {
                PairingManager.fail(it, "增强发现授权超时，请确认车机蓝牙已开启，再点击该车机重试")
            }
        }
    }
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        val label = selection.value?.first
        Box {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .clickable { expanded.value = !expanded.value }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        label ?: "增强发现",
                        color = if (label == null) AppColors.textSecondary() else AppColors.textPrimary(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text("点击列表中的车机，选择并授权增强发现", color = AppColors.textSecondary(), style = MaterialTheme.typography.bodySmall)
                }
                Text("▾", color = AppColors.accent(), style = MaterialTheme.typography.titleMedium)
            }
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.width(352.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, AppColors.outline()),
            ) {
                devices.forEach { device ->
                    DropdownMenuItem(
                        text = { DeviceItem(device, pairedAt(device.address), device.address in associated) },
                        enabled = !loading.value,
                        onClick = {
                            expanded.value = false
                            startAssociation(context, device, selection, loading, requested, deviceId, message) { sender ->
                                confirm.launch(IntentSenderRequest.Builder(sender).build())
                            }
                        },
                    )
                }
            }
        }
        message.value?.let {
            Text(it, color = AppColors.accent(), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * 选中一台车机（PanelContentLambda kind 1）：记下它、设为目标车机，再向系统申请关联。
 */
private fun startAssociation(
    context: Context,
    device: BondedDevice,
    selection: MutableState<Pair<String, String>?>,
    loading: MutableState<Boolean>,
    requested: MutableState<Boolean>,
    deviceId: androidx.compose.runtime.MutableLongState,
    message: MutableState<String?>,
    onLaunch: (android.content.IntentSender) -> Unit,
) {
    selection.value = device.name to device.address
    message.value = null
    requested.value = false
    loading.value = true
    SessionManager.saveTarget(device.address, device.name)
    ObservationManager.refresh()
    deviceId.longValue = PairingManager.start(
        context, device.address,
        onLaunch = { sender ->
            requested.value = true
            onLaunch(sender)
        },
        onResult = { text ->
            loading.value = false
            message.value = text
        },
    )
}

/** 设备行（PermissionItemContent kind 1）：名称、地址，以及「已配对 · 时间」（连过的车）与「增强发现」标记。 */
@Composable
private fun DeviceItem(device: BondedDevice, pairedAt: Long?, associated: Boolean) {
    Column {
        Text(device.name, color = AppColors.textPrimary(), style = MaterialTheme.typography.bodyLarge)
        Text(device.address, color = AppColors.textSecondary(), style = MaterialTheme.typography.labelSmall)
        Row {
            if (pairedAt != null) Badge("已配对 · ${formatRelativeTime(pairedAt)}")
            if (associated) {
                // The 6 dp gap is added only when a paired badge sits before this one.
                if (pairedAt != null) Spacer(Modifier.width(6.dp))
                Badge("增强发现")
            }
        }
    }
}

@Composable
private fun Badge(text: String) {
    Text(
        text,
        Modifier.border(1.dp, AppColors.accent().copy(alpha = 0.5f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
        color = AppColors.accent(),
        style = MaterialTheme.typography.labelSmall,
    )
}
