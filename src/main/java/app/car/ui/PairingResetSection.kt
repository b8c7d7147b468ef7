/*
 * Shows one row per paired car read from SettingsStore.pairedCars, each with a tap target to clear
 * that car, plus a button to clear every pairing. Both paths go through ConfirmDialog: the
 * all-cars dialog opens while confirmAll is true and its confirm runs an IssueReporter with
 * resettingAll, and the single-car dialog opens while pending holds an address and name pair and
 * its confirm launches showToast. The car list is re-read whenever ObservationManager.version
 * changes, and the loading flag blocks further row taps once a single-car clear starts.
 */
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
    // Reading intValue here subscribes this composable to the counter; it is the key that makes
    // the car list below re-read.
    val version = ObservationManager.version.intValue
    // 车机表项 "MAC|名称|时间戳" → (MAC, 名称)，按名称排列。
    val cars = remember(version) {
        // With the entry "AA:BB|  My Car |17" this yields ("AA:BB", "My Car"); an entry with no
        // '|' keeps the whole string as the address and gets an empty name, so such rows sort
        // first.
        SettingsStore.pairedCars.map { it.substringBefore('|') to it.split('|').getOrElse(1) { "" }.trim() }.sortedBy { it.second }
    }
    val confirmAll = remember { mutableStateOf(false) }
    val resettingAll = remember { mutableStateOf(false) }
    // Holds the car chosen for a single clear; the dialog at the end reads it as an
    // address-to-name Pair, and null means no dialog.
    val pending = remember { mutableStateOf<Any?>(null) }
    // Set to true when a single-car clear starts and passed to showToast; while it is true the
    // per-car tap targets are disabled.
    val loading = remember { mutableStateOf<Boolean?>(false) }
    CarComponents.glassPanel(Modifier.fillMaxWidth()) {
        CarComponents.caption("配对身份")
        cars.forEach { (address, name) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(name, color = AppColors.textPrimary(), style = MaterialTheme.typography.bodyLarge)
                    Text(address, color = AppColors.textSecondary(), style = MaterialTheme.typography.labelSmall)
                }
                // A new IssueReporter is built and invoked at once on each tap, with this row's
                // address and name and the confirmAll and pending states.
                Row(Modifier.clickable(enabled = loading.value != true) { IssueReporter(address, name, confirmAll, pending, 3)() }) {
                    PairingComposables(4).invoke()
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Disabled while resettingAll is true; a tap only opens the confirmation, nothing is
        // cleared yet.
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
    // A null name selects the all-pairings wording in ConfirmDialog.
    if (confirmAll.value) {
        ConfirmDialog(null, { confirmAll.value = false }) {
            IssueReporter(scope, confirmAll, resettingAll, context)()
        }
    }
    @Suppress("UNCHECKED_CAST")
    (pending.value as Pair<String, String>?)?.let { request ->
        ConfirmDialog(request.second, { pending.value = null }) {
            // pending is cleared before the work starts, so the dialog leaves composition on the
            // next recomposition.
            pending.value = null
            loading.value = true
            // Launched in the composition's scope, which is cancelled if this section leaves
            // composition.
            scope.launch { showToast(request, context, loading) }
        }
    }
}

/**
 * 清除配对的确认（PairingPanelLambda variant 3 的文字）：[vehicleName] 为 null 时清除全部配对身份，
 * 否则只清除这台车机。
 */
@Composable
private fun ConfirmDialog(vehicleName: String?, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Every label, title and body switches on whether vehicleName is null; in the single-car body
    // the name is inserted after the first escaped phrase.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onConfirm) {
                Text(
                    if (vehicleName == null) "\u6e05\u9664\u5168\u90e8" else "\u6e05\u9664\u8be5\u8f66\u673a",
                    color = AppColors.danger(),
                )
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("\u53d6\u6d88") } },
        title = {
            Text(
                if (vehicleName == null) {
                    "\u6e05\u9664\u5168\u90e8\u914d\u5bf9\u8eab\u4efd"
                } else {
                    "\u6e05\u9664\u8be5\u8f66\u673a\u914d\u5bf9"
                }
            )
        },
        text = {
            Text(
                if (vehicleName == null) {
                    "\u5c06\u6e05\u9664\u6240\u6709\u8f66\u673a\u7684\u672c\u5730\u914d\u5bf9\u8eab\u4efd\u3001\u8eab\u4efd\u5907\u4efd\u3001\u5df2\u914d\u5bf9\u6807\u8bb0\u3001Wi-Fi \u5173\u8054\u3001\u589e\u5f3a\u53d1\u73b0\u6388\u6743\u4e0e MFi \u8bb0\u5fc6\u3002\n\n\u76ee\u6807\u8f66\u673a\u8bbe\u4e3a\u672a\u6307\u5b9a\u3002\u5206\u8fa8\u7387\u3001\u8f66\u673a\u578b\u53f7\u7b49\u8bbe\u7f6e\u4e0e\u7cfb\u7edf\u84dd\u7259\u914d\u5bf9\u4fdd\u7559\u3002\n\n\u4e0b\u6b21\u8fde\u63a5\u5c06\u91cd\u65b0\u751f\u6210\u8eab\u4efd\uff1b\u8bf7\u5728\u8f66\u673a\u7aef\u5220\u9664\u65e7\u624b\u673a\u8bb0\u5f55\u540e\u91cd\u65b0\u914d\u5bf9\u3002"
                } else {
                    "\u4ec5\u6e05\u9664\u8f66\u673a\uff1a" + vehicleName +
                        "\n\n\u00b7 \u6e05\u9664\u8be5\u8f66\u673a\u7684\u672c\u5730\u914d\u5bf9\u8eab\u4efd\u4e0e\u5df2\u914d\u5bf9\u6807\u8bb0\n\u00b7 \u6e05\u9664\u8be5\u8f66\u673a\u7684 Wi-Fi \u5173\u8054\u548c\u589e\u5f3a\u53d1\u73b0\u6388\u6743\n\u00b7 \u82e5\u5f53\u524d\u6307\u5b9a\u7684\u662f\u8be5\u8f66\u673a\uff0c\u5219\u6539\u4e3a\u672a\u6307\u5b9a\n\n\u5176\u5b83\u8f66\u673a\u7684\u914d\u5bf9\u4e0e\u8bbe\u7f6e\u4fdd\u7559\uff0c\u672c\u673a\u7cfb\u7edf\u84dd\u7259\u914d\u5bf9\u4e0d\u5220\u9664\u3002\n\n\u4e0b\u6b21\u8fde\u63a5\u4f1a\u4e3a\u8be5\u8f66\u673a\u751f\u6210\u72ec\u7acb\u8eab\u4efd\u3002\u8bf7\u5728\u8be5\u8f66\u673a\u7aef\u5220\u9664\u65e7\u624b\u673a\u8bb0\u5f55\u540e\u91cd\u65b0\u914d\u5bf9\u3002"
                }
            )
        },
    )
}
