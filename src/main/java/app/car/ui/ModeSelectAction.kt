package app.car.ui

import android.content.Context
import app.prefs.ObservationManager
import app.prefs.SettingsStore

/**
 * Chooses the screen source: kind 0 the self-drawn car UI ("car_ui"), kind 1 CarWith ("carwith").
 * Nothing changes while a session is live; otherwise the choice is saved and [onAction] runs.
 */
class ModeSelectAction(
    private val sessionActive: Boolean,
    private val context: Context,
    private val onAction: () -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (sessionActive) return
        SettingsStore.requirePrefs().edit().putString("car_source", if (kind == 0) "car_ui" else "carwith").apply()
        ObservationManager.refresh()
        onAction()
    }
}
