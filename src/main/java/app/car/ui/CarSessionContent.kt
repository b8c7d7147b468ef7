/*
 * Lays out the car session's status and setup screen, choosing between two arrangements from the
 * space available. Wide screens get two side-by-side columns that scroll on their own. Tall
 * screens get one scrolling column. Both show the same cards, fed from the same session, snapshot
 * and callbacks, and most callbacks are passed straight through to the child sections. The
 * permission section and the connection card are shown only when their conditions hold, and both
 * layouts check those conditions the same way.
 */
package app.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.connection.ui.LinkStatusScreen
import app.headunit2.HeadUnitCatalog
import app.prefs.SettingsStore
import app.session.Connected
import app.session.PipelineDiagnostics
import app.session.SessionSnapshot
import app.ui.setup.LoadingCard
import app.ui.setup.PermissionSetupSection
import app.ui.setup.SetupStatusSection
import app.logging.StatusComposables.ConnectionStatusCard
import app.logging.StatusComposables.SnapshotStatusCard
import app.permission.PermissionState
import io.github.alletro.session.DeviceSession

/**
 * Stateless: it reads session warnings and activity, the snapshot, a stored preference and the
 * current head unit entry each time it recomposes, and passes the callbacks down unchanged without
 * calling any of them itself.
 */
@Composable
internal fun CarSessionContent(
    session: DeviceSession,
    uiState: SessionSnapshot,
    expanded: Boolean,
    onRefresh: () -> Unit,
    onStop: () -> Unit,
    onSelect: (String) -> Unit,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    permissionState: PermissionState,
    enabled: Boolean,
    onItemSelected: (Array<String>) -> Unit,
    onRetry: () -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit,
    onAction: () -> Unit,
) {
    // The constraints give maxWidth and maxHeight in dp. For example, 1280x720 takes the
    // two-column branch, while 720x1280, or a square such as 800x800, falls through to the single
    // column because the comparison is strict.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Wider than tall: split the content into two scrollable columns side by side
        if (maxWidth > maxHeight) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // With weight 1f on both columns, each gets half of the row's width after the 16dp
                // gap. Each has its own remembered scroll state, so scrolling one column leaves
                // the other in place.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    SetupStatusSection(
                        session,
                        onDismiss,
                        uiState,
                        permissionState,
                        enabled,
                        onItemSelected,
                        onRetry,
                        onClear,
                        onBack,
                        onAction,
                    )
                    // The last log entry is passed, or null when recentLogs is empty. Warnings are
                    // joined with a full-width semicolon, so ["a","b"] becomes "a；b" and an empty
                    // list gives "". The flag in the ninth argument is true if the session is
                    // active or the expanded flag is set.
                    LinkStatusScreen(
                        uiState.link,
                        uiState.recentLogs.lastOrNull(),
                        expanded,
                        session.warnings().isEmpty(),
                        session.warnings().joinToString("；"),
                        onRefresh,
                        onStop,
                        onSelect,
                        session.isActive() || expanded,
                        HeadUnitCatalog.current.label,
                        HeadUnitCatalog.current.id,
                        null,
                    )
                    // The final argument is a hint that is null when Shizuku is ready. Otherwise
                    // it reads "car_source", defaulting to "car_ui", and treats a null result as
                    // "car_ui" too. Only the exact value "carwith" selects the CarWith hint; any
                    // other value selects the self-drawn UI hint.
                    SnapshotStatusCard(
                        uiState,
                        null,
                        onOpen,
                        if (uiState.shizukuReady) {
                            null
                        } else if ((SettingsStore.requirePrefs().getString("car_source", "car_ui") ?: "car_ui") == "carwith") {
                            "CarWith 无需 Shizuku"
                        } else {
                            "自绘 UI 必须安装、启动并授权"
                        },
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The permission section appears only when the session reports no warnings,
                    // which matches the empty-warnings flag given to LinkStatusScreen.
                    if (session.warnings().isEmpty()) {
                        PermissionSetupSection(
                            permissionState,
                            enabled,
                            onItemSelected,
                            onRetry,
                            onClear,
                            onBack,
                            onAction,
                        )
                    }
                    // When the link is not Connected, the loading card takes this slot. When it
                    // is, a pipeline whose generation is 0 or below is swapped for a fresh
                    // PipelineDiagnostics(): generation 0 shows defaults, while generation 3 shows
                    // uiState.pipeline.
                    if (uiState.link is Connected) {
                        ConnectionStatusCard(
                            uiState.pipeline.takeIf { it.generation > 0 } ?: PipelineDiagnostics(),
                            null,
                        )
                    } else {
                        LoadingCard(null)
                    }
                }
            }
        } else {
            // The cards appear in the same order as the left column followed by the right column.
            // Because verticalScroll comes before padding, the 16dp padding sits inside the
            // scrolled content and moves with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                SetupStatusSection(
                    session,
                    onDismiss,
                    uiState,
                    permissionState,
                    enabled,
                    onItemSelected,
                    onRetry,
                    onClear,
                    onBack,
                    onAction,
                )
                LinkStatusScreen(
                    uiState.link,
                    uiState.recentLogs.lastOrNull(),
                    expanded,
                    session.warnings().isEmpty(),
                    session.warnings().joinToString("；"),
                    onRefresh,
                    onStop,
                    onSelect,
                    session.isActive() || expanded,
                    HeadUnitCatalog.current.label,
                    HeadUnitCatalog.current.id,
                    null,
                )
                SnapshotStatusCard(
                    uiState,
                    null,
                    onOpen,
                    if (uiState.shizukuReady) {
                        null
                    } else if ((SettingsStore.requirePrefs().getString("car_source", "car_ui") ?: "car_ui") == "carwith") {
                        "CarWith 无需 Shizuku"
                    } else {
                        "自绘 UI 必须安装、启动并授权"
                    },
                )
                if (session.warnings().isEmpty()) {
                    PermissionSetupSection(
                        permissionState,
                        enabled,
                        onItemSelected,
                        onRetry,
                        onClear,
                        onBack,
                        onAction,
                    )
                }
                if (uiState.link is Connected) {
                    ConnectionStatusCard(
                        uiState.pipeline.takeIf { it.generation > 0 } ?: PipelineDiagnostics(),
                        null,
                    )
                } else {
                    LoadingCard(null)
                }
                // spacedBy also puts a 16dp gap before this spacer. So the last card is followed
                // by 24dp of space plus the 16dp bottom padding.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
