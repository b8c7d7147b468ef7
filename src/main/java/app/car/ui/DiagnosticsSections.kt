/*
 * Builds the advanced settings column and its diagnostics log section on top of the shared
 * SessionManager state. DiagnosticsSection collects sessionState, shows the last export path as a
 * tap-to-copy row and hands the logs and the recording flag to DiagnosticsPanel. The panel's
 * callbacks come back here: setLogRecording and clearLogs write new copies of sessionState, which
 * flow back through collectAsState, while export runs LogExportJob on SessionManager.scope.
 */
package app.car.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.bluetooth.CarComponents
import app.env.EnvironmentInfo
import app.prefs.SettingsStore
import app.theme.AppColors
import io.github.alletro.session.LogExportJob
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.launch

/*
 * 诊断日志：暂停/恢复记录、复制、导出、清空、反馈，以及导出路径（ExportStatusLambda）。
 */

/** 高级设置：手动蓝牙地址与诊断日志。 */
@Composable
fun AdvancedContent() {
    AdvancedSection()
    PairingResetSection()
    // Zero content padding lets the diagnostics section reach the panel edges; the path row adds
    // its own horizontal padding.
    CarComponents.glassPanel(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
        DiagnosticsSection()
    }
}

/**
 * 诊断页：日志面板加上最近一次导出的路径。面板内含可滚动列表，modifier 须给出有限高度。
 */
@Composable
fun DiagnosticsSection(modifier: Modifier = Modifier.height(520.dp)) {
    // Recomposes on every new sessionState value, so replacing that value with a copy elsewhere is
    // enough to refresh this screen.
    val snapshot by SessionManager.sessionState.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Transient status text kept across recompositions; it is set after a copy and cleared when
    // the panel dismisses it.
    var message by remember { mutableStateOf<String?>(null) }
    Column(modifier) {
        val path = snapshot.lastExportPath
        if (path != null) {
            // A tap copies the export path (SessionTask kind 1 with SettingsActions kind 1).
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable {
                    clipboard.setText(AnnotatedString(path))
                    message = "路径已复制"
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("已导出 ", color = AppColors.textSecondary(), style = MaterialTheme.typography.bodySmall)
                // weight(1f) gives the path whatever width the fixed label leaves, so a long path
                // cannot push the label out of the row.
                Text(path, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The panel takes weight(1f), so it fills the height left after the optional path row.
        // Export is launched on SessionManager.scope rather than a composition scope, so leaving
        // this screen does not cancel it.
        DiagnosticsPanel(
            logs = snapshot.recentLogs,
            recording = snapshot.logRecording,
            message = message,
            onToggleRecording = { setLogRecording(it) },
            onClearLogs = { clearLogs(context) },
            onExport = { SessionManager.scope.launch { LogExportJob().run() } },
            modifier = Modifier.weight(1f),
            onDismissMessage = { message = null },
        )
    }
}

/** 暂停或恢复日志落盘（SocketCallbacks kind 0）。 */
private fun setLogRecording(enabled: Boolean) {
    SessionManager.debugLogEnabled = enabled
    // Persisted with apply(), which updates the in-memory prefs at once and writes to disk in the
    // background.
    SettingsStore.requirePrefs().edit().putBoolean("debug_log_enabled", enabled).apply()
    // copy changes only logRecording, so the recorded logs and the export path stay as they are.
    SessionManager.sessionState.value = SessionManager.sessionState.value.copy(logRecording = enabled)
    SessionManager.appendLog("LOG: ${"\u65e5\u5fd7\u8bb0\u5f55\u5df2"}${if (enabled) "\u5f00\u542f" else "\u6682\u505c"}")
}

/** 清空界面日志，并在日志文件里记一行环境信息（SessionInfoProvider kind 1）。 */
private fun clearLogs(context: Context) {
    // Only recentLogs is replaced; copy keeps logRecording and lastExportPath unchanged.
    SessionManager.sessionState.value = SessionManager.sessionState.value.copy(recentLogs = emptyList())
    SessionManager.log("ENV: " + EnvironmentInfo.describe(context))
}
