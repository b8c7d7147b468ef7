package app.headunit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import app.logging.StatusComposables
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import app.theme.AppColors
import app.theme.AppTheme
import io.github.alletro.ui.MainActivity

/**
 * Root content of MainActivity: the app theme around the settings screen, whose colors come from
 * that theme. The theme mode is read from settings again only when the settings version changes.
 */
@Composable
fun SettingsContent(activity: MainActivity) {
    val version = ObservationManager.version.intValue
    val themeMode = remember(version) { SettingsStore.themeMode }
    AppTheme(themeMode) {
        val dark = AppColors.LocalAppColors.current.isDark
        // The updater is rebuilt only when the activity or the dark flag changes.
        val updater = remember(activity, dark) { StatusBarUpdater(0, activity, dark) }
        SideEffect(updater)
        StatusComposables.SettingsScreen()
    }
}
