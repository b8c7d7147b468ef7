package app.car.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.bluetooth.CarComponents
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import app.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 高级设置：配对身份。连过的车机各一行，可清除这台车的配对（IssueReporter 其余 kind 记下待清除的车，
 * 确认后 showToast 运行 PairingResetTask），以及清除全部配对身份（确认后 IssueReporter kind 1）。
 */
@Composable
fun PairingResetSection() {
    val context = LocalContext.current
    // The toasts after the IO work run on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val version = ObservationManager.version.intValue
    // 车机表项 "MAC|名称|时间戳" → (MAC, 名称)，按名称排列。
    val cars = remember(version) {
        SettingsStore.pairedCars.map { it.substringBefore('|') to it.split('|').getOrElse(1) { "" }.trim() }.sortedBy { it.second }
    }
    val confirmAll = remember { mutableStateOf(false) }
    val resettingAll = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<Any?>(null) }
    val loading = remember { mutableStateOf<Boolean?>(false) }
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        CarComponents.caption("配对身份")
        cars.forEach { (address, name) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(name, color = AppColors.textPrimary(), style = MaterialTheme.typography.bodyLarge)
                    Text(address, color = AppColors.textSecondary(), style = MaterialTheme.typography.labelSmall)
                }
                Row(Modifier.clickable(enabled = loading.value != true) { IssueReporter(address, name, confirmAll, pending, 3)() }) {
                    PairingComposables(4).invoke()
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        CarComponents.cardButton(
            "清除全部配对身份",
            { confirmAll.value = true },
            Modifier.fillMaxWidth().height(44.dp),
            enabled = !resettingAll.value,
            primary = false,
            contentColor = AppColors.danger(),
            borderColor = AppColors.danger().copy(alpha = 0.5f),
        )
    }
    if (confirmAll.value) {
        ConfirmDialog("将删除所有车机的配对身份与记录，目标车机设为未指定。", { confirmAll.value = false }) {
            IssueReporter(scope, confirmAll, resettingAll, context)()
        }
    }
    @Suppress("UNCHECKED_CAST")
    (pending.value as Pair<String, String>?)?.let { request ->
        ConfirmDialog("将删除 ${request.second}（${request.first}）的配对身份与记录。", { pending.value = null }) {
            pending.value = null
            loading.value = true
            scope.launch { showToast(request, context, loading) }
        }
    }
}

@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text("确认清除", color = AppColors.danger()) } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text("清除配对身份") },
        text = { Text(text) },
    )
}
