package app.headunit

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import app.car.ui.CarSessionContent
import app.car.ui.SettingsHome
import app.permission.PermissionState
import app.prefs.ObservationManager
import io.github.alletro.session.DeviceSession
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.launch

/** The tabs of the phone UI, in bar order. */
enum class Tab(val title: String, val icon: ImageVector) {
    Home("首页", Icons.Rounded.Home),
    Settings("设置", Icons.Rounded.Settings),
}

/**
 * One tab's screen. [onTabChanged] is the runtime-permission launcher, [tabs] the permission
 * state, [enabled] whether system location is on, [labelState] the permission re-check counter,
 * [pagerState] the Shizuku re-check counter and [tabSelector] the settings category.
 */
@Composable
internal fun TabContent(
    tab: Tab,
    context: Context,
    startTimeMillis: Long,
    onTabChanged: ActivityResultLauncher<Array<String>>,
    tabs: PermissionState,
    enabled: Boolean,
    labelState: MutableIntState,
    selectedTab: MutableState<Tab>,
    pagerState: MutableIntState,
    tabSelector: MutableState<*>,
) {
    when (tab) {
        Tab.Home -> {
            val snapshot by SessionManager.sessionState.collectAsState()
            val version = ObservationManager.version.intValue
            val session = remember(snapshot, labelState.intValue, version) { DeviceSession.read(context, snapshot) }
            CarSessionContent(
                session = session,
                uiState = snapshot,
                expanded = false,
                onRefresh = { SettingsNavigator(context, 3)() },
                onStop = { SessionManager.scope.launch { SessionManager.stop() } },
                onSelect = { selectedTab.value = Tab.Settings },
                onOpen = { selectedTab.value = Tab.Settings },
                onDismiss = { labelState.intValue++ },
                permissionState = tabs,
                enabled = enabled,
                onItemSelected = { permissions -> onTabChanged.launch(permissions) },
                onRetry = { SettingsNavigator(context, 8)() },
                onClear = { SettingsNavigator(context, 0)() },
                onBack = { SettingsNavigator(context, 1)() },
                onAction = { SettingsNavigator(context, 2)() },
            )
        }
        Tab.Settings -> SettingsHome(tabSelector, onTabChanged, tabs, labelState, pagerState)
    }
}
