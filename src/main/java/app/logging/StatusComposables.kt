/*
 * Phone-side screens in Compose. SettingsScreen keeps the tab, the settings category and a recheck
 * counter. The permission snapshot and the location switch are recomputed only when that counter
 * changes. A lifecycle observer, the permission launcher and a one-time onboarding coroutine drive
 * the counter. The screen draws a bottom bar with one item per Tab and hands all of this state to
 * TabContentLambda for the selected tab's body. The two card composables wrap their content in
 * CarComponents.glassPanel and fall back to a plain Modifier when none is given.
 */
package app.logging

import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.bluetooth.CarComponents
import app.bluetooth.ConnectionStatusPanel
import app.headunit.LifecycleDisposable
import app.headunit.LifecycleObserverBlock
import app.headunit.OnboardingPermissionCoroutine
import app.headunit.PermissionResultCallback
import app.headunit.Tab
import app.headunit.UpdateCheckCoroutine
import app.headunit.TabContentLambda
import app.session.PipelineDiagnostics
import app.session.SessionSnapshot
import app.theme.AppColors
import app.util.PermissionHelper

/** Screen-level composables of the phone UI: the tabbed settings screen and its status cards. */
object StatusComposables {

    /**
     * The tabbed screen. It owns the permission launcher and the counter that every permission
     * result and every return to the app (ON_RESUME) bumps, so the permission state is read again.
     */
    @Composable
    @JvmStatic
    fun SettingsScreen() {
        val context = LocalContext.current
        val owner = LocalLifecycleOwner.current
        // The key of the two remember blocks below: each new value makes them read the permission
        // and location state again.
        val recheck = remember { mutableIntStateOf(0) }
        // Set by the lifecycle observer; because it is the onboarding effect's key, every change
        // of its value cancels and restarts that coroutine.
        val resumed = remember { mutableStateOf(false) }
        // Not read on this screen; it is only passed through to the tab content.
        val grantState = remember { mutableIntStateOf(0) }
        // rememberSaveable keeps the tab and the category across activity recreation, so a
        // rotation does not send the user back to Home or to the settings home.
        val selectedTab = rememberSaveable { mutableStateOf(Tab.Home) }
        // The settings category; "Main" is the settings home.
        val category = rememberSaveable { mutableStateOf<Any?>("Main") }
        // Plain remember: the time lasts while the screen stays in the composition, and a
        // recreated screen takes a new one.
        val startTimeMillis = remember { System.currentTimeMillis() }
        // Registered unconditionally during composition, as the activity-result API requires. Its
        // results feed the recheck counter through the callback.
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            PermissionResultCallback(recheck, 0),
        )
        // Re-check on resume: the observer lives until the screen leaves the composition.
        DisposableEffect(owner) {
            // The observer shares recheck and resumed with the screen, so lifecycle events can
            // trigger a recheck and onboarding.
            val observer = LifecycleObserverBlock(recheck, 0, resumed)
            owner.lifecycle.addObserver(observer)
            // This is the disposal result DisposableEffect keeps. It runs when owner changes or
            // when the screen leaves the composition, and then a new observer is attached for the
            // new owner.
            LifecycleDisposable(owner, observer, 0)
        }
        // First run: once resumed, ask for every missing runtime permission.
        LaunchedEffect(resumed.value) { OnboardingPermissionCoroutine(context, launcher, resumed)() }
        // The update check runs at most once every six hours.
        LaunchedEffect(Unit) { UpdateCheckCoroutine(context)() }
        // Keyed on the counter, so the permission status is read once per counter value and not on
        // every recomposition.
        val permissionState = remember(recheck.intValue) { PermissionHelper.getPermissionStatus(context) }
        val locationOn = remember(recheck.intValue) {
            val manager = context.getSystemService(LocationManager::class.java)
            // A missing LocationManager counts as location off.
            manager != null && LocationManagerCompat.isLocationEnabled(manager)
        }
        val colors = AppColors.LocalAppColors.current
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                NavigationBar(containerColor = colors.glass.background) {
                    // One bar item per Tab entry, in declaration order; clicking sets selectedTab,
                    // which both highlights the item and picks the content below.
                    Tab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab.value == tab,
                            onClick = { selectedTab.value = tab },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.title) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = colors.accent,
                                selectedTextColor = colors.accent,
                                indicatorColor = colors.accent.copy(alpha = 0.16f),
                                unselectedIconColor = colors.textSecondary,
                                unselectedTextColor = colors.textSecondary,
                            ),
                        )
                    }
                }
            },
        ) { innerPadding ->
            TabContentLambda(
                selectedTab.value,
                context,
                startTimeMillis,
                launcher,
                permissionState,
                locationOn,
                recheck,
                selectedTab,
                grantState,
                category,
            )(innerPadding)
        }
    }

    /** Connection diagnostics of a connected session, in a glass panel. */
    @Composable
    @JvmStatic
    fun ConnectionStatusCard(diagnostics: PipelineDiagnostics, modifier: Modifier?) {
        // A null modifier falls back to a plain Modifier.
        CarComponents.glassPanel(modifier ?: Modifier) {
            // ConnectionStatusPanel returns a composable lambda, which is invoked here with the
            // panel's scope as its receiver.
            ConnectionStatusPanel(diagnostics, AppColors.textSecondary(), AppColors.warning(), AppColors.success())(this)
        }
    }

    /**
     * Snapshot of this phone's side: Shizuku state, target car and log recording; [hint] says what
     * the chosen screen source still needs (null once Shizuku is ready).
     */
    @Composable
    @JvmStatic
    fun SnapshotStatusCard(ui: SessionSnapshot, modifier: Modifier?, onOpen: () -> Unit, hint: String?) {
        CarComponents.glassPanel(modifier ?: Modifier) {
            CarComponents.caption("本机状态")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Green when Shizuku is ready, the warning colour otherwise; the text beside it
                // follows the same flag.
                CarComponents.statusDot(if (ui.shizukuReady) AppColors.success() else AppColors.warning())
                Text(
                    text = if (ui.shizukuReady) "Shizuku 已就绪" else "Shizuku 未就绪",
                    color = AppColors.textPrimary(),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // The "去设置" pill appears only while there is a hint, so once hint is null the row
                // holds just the dot and the status text.
                if (hint != null) {
                    CarComponents.HapticPill("去设置", onOpen, Modifier, false, AppColors.accent(), AppColors.accent().copy(alpha = 0.6f))
                }
            }
            // The hint text gets its own line under the status row.
            if (hint != null) {
                Text(text = hint, color = AppColors.textSecondary(), style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(4.dp))
            // A null targetCar shows as "未指定"; for example, no target with recording on reads
            // "目标车机：未指定 · 日志记录中".
            Text(
                text = "目标车机：" + (ui.targetCar ?: "未指定") + " · 日志" + (if (ui.logRecording) "记录中" else "已暂停"),
                color = AppColors.textSecondary(),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
