/*
 * Renders one of several fixed Compose fragments for the pairing and settings screens, picked by
 * the screenIndex given at construction. The pairing steps fragment reads the current head unit
 * profile from HeadUnitCatalog for its header label and optional hint, and it offers a clickable
 * line that opens SettingsNavigator. The appearance fragment reads isDark from the local app
 * colors and switches between two text pairs. The button fragments render styled text only, and no
 * click handling is attached to them here.
 */
package app.car.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.connection.ui.drawLabeledValueRow
import app.headunit.SettingsNavigator
import app.headunit2.HeadUnitCatalog
import app.theme.AppColors

internal class PairingComposables(private val screenIndex: Int) {
    @Composable
    fun invoke() {
        // Any index outside 0 to 5, including negative values, falls through to the settings
        // button, so both 6 and -1 render it.
        when (screenIndex) {
            0 -> InfoPanel()
            1 -> PairingSteps()
            2 -> BackButton()
            3 -> AppearancePanel()
            4 -> ClearPairingButton()
            5 -> RestoreDefaultButton()
            else -> OpenSettingsButton()
        }
    }

    @Composable
    private fun InfoPanel() {
        // These rows show fixed literals, not values read from the build at runtime, so they must
        // be edited by hand to stay accurate.
        drawLabeledValueRow("当前版本", "0.1.0.591")
        drawLabeledValueRow("versionCode", 10687.toString())
        drawLabeledValueRow("核心层", "Rust · arm64-v8a")
    }

    @Composable
    private fun PairingSteps() {
        // One profile supplies both the header label and the optional pairing hint shown further
        // down.
        val profile = HeadUnitCatalog.current

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "3. 首次车机配对",
                color = AppColors.textPrimary(),
                style = MaterialTheme.typography.titleSmall,
            )
            // The weighted spacer takes all leftover width in the row, which pushes the profile
            // label to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = "车机：${profile.label}",
                color = AppColors.textPrimary(),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "① 完成必需权限和画面来源设置，让「启动连接」可用\n" +
                "② 手机启动连接，在车机 Apple CarPlay 列表选择本机并确认配对\n" +
                "③ 等待显示已连接，再确认车机画面、触摸和声音正常",
            color = AppColors.textSecondary(),
            style = MaterialTheme.typography.bodySmall,
        )
        val deviceName = profile.pairingHint
        // Null, empty and whitespace-only hints all skip both the spacer and the line, so no blank
        // gap is left.
        if (!deviceName.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "这台车机：$deviceName",
                color = AppColors.textSecondary(),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "上车自动连接默认开启，需完成悬浮窗授权。可在首页或设置中关闭。",
            color = AppColors.textSecondary(),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(6.dp))
        val context = LocalContext.current
        // The lambda is keyed on context, so the same instance is reused across recompositions
        // until the context changes. The trailing Unit makes the lambda return Unit whatever
        // invoking the navigator returns, which matches the type onClick expects.
        val onOpenProfiles = remember(context) {
            { SettingsNavigator(context, 6)(); Unit }
        }
        Text(
            text = "换车机 / 新增品牌？看「车机档案」说明 →",
            modifier = Modifier.clickable(onClick = onOpenProfiles),
            color = AppColors.textPrimary(),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    @Composable
    private fun BackButton() {
        Text(
            text = "‹ 返回",
            color = AppColors.textPrimary(),
        )
    }

    @Composable
    private fun AppearancePanel() {
        // The value comes from the composition local, so a change of color set recomposes both
        // texts below into the other description pair.
        val isDark = AppColors.LocalAppColors.current.isDark
        Text(
            text = if (isDark) "当前：深色主题" else "当前：HyperOS 风格浅色主题",
            color = AppColors.textPrimary(),
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (isDark) {
                "深空背景 · 青色强调 · 玻璃卡片"
            } else {
                "浅灰背景 · 蓝色强调 · 白色圆角卡片"
            },
            color = AppColors.textSecondary(),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    @Composable
    private fun ClearPairingButton() {
        // This text is drawn in the danger color, but no click modifier is attached here.
        Text(
            text = "清除配对",
            color = AppColors.danger(),
            style = MaterialTheme.typography.labelMedium,
        )
    }

    @Composable
    private fun RestoreDefaultButton() {
        Text(text = "恢复默认", style = MaterialTheme.typography.labelMedium)
    }

    @Composable
    private fun OpenSettingsButton() {
        Text(text = "打开 CarWith 设置", color = AppColors.textPrimary())
    }
}
