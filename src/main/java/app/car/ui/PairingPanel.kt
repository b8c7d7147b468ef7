/*
 * Renders the target head-unit form: a title, a hint, MAC and name fields, and a row of clear,
 * cancel and save buttons. Field edits write straight into the MutableStates supplied by the
 * caller, so the typed values live outside this panel. Clear and cancel only invoke their
 * callbacks and leave the states untouched. Save reads both states at click time and passes the
 * trimmed MAC first, then the name.
 */
package app.car.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.bluetooth.CarComponents
import app.theme.AppColors

/** 目标车机面板：蓝牙 MAC 与车机名称输入，以及清除/取消/保存按钮。 */
internal class PairingPanel(
    private val macState: MutableState<String>,
    private val carNameState: MutableState<String>,
    private val onClear: () -> Unit,
    private val onCancel: () -> Unit,
    private val onSave: (String, String) -> Unit,
) {
    /**
     * Content emits several sibling composables without its own container, so the caller's layout
     * decides how they stack.
     */
    @Composable
    fun Content() {
        Text("目标车机", color = AppColors.textPrimary(), style = MaterialTheme.typography.titleLarge)
        Text(
            "简化实现：手动输入蓝牙 MAC 与名称（与系统蓝牙设置一致）",
            Modifier.padding(top = 4.dp, bottom = 16.dp),
            color = AppColors.textSecondary(),
            style = MaterialTheme.typography.bodySmall,
        )
        // Values are stored exactly as typed, including spaces; trimming happens only when Save is
        // pressed.
        SettingsCard(macState.value, { macState.value = it }, "蓝牙 MAC（AA:BB:CC:DD:EE:FF）", 2)
        Spacer(Modifier.height(12.dp))
        SettingsCard(carNameState.value, { carNameState.value = it }, "车机名称（如 BMW X6 ID8.5）", 1)
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CarComponents.cardButton(
                "清除", onClear, Modifier.height(44.dp),
                contentColor = AppColors.accent(), color = AppColors.accent().copy(alpha = 0.5f)
            )
            // The weighted spacer takes all free width, so Clear stays at the left edge and Cancel
            // and Save sit together at the right.
            Spacer(Modifier.weight(1f))
            CarComponents.cardButton(
                "取消", onCancel, Modifier.height(44.dp),
                contentColor = AppColors.textSecondary(), color = AppColors.buttonSurface()
            )
            Spacer(Modifier.width(10.dp))
            // Trimming here turns " AA:BB:CC:DD:EE:FF " into "AA:BB:CC:DD:EE:FF". The MAC format
            // is not checked before onSave.
            CarComponents.cardButton(
                "保存", { onSave(macState.value.trim(), carNameState.value.trim()) }, Modifier.height(44.dp),
                primary = true
            )
        }
    }
}
