/*
 * Asks once for every runtime permission that is still missing. It does this on the first run with
 * prompting enabled, handing the combined list to the result launcher after a short delay.
 */
package app.headunit

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.util.PermissionHelper
import kotlinx.coroutines.delay

internal class OnboardingPermissionCoroutine(
    private val context: Context,
    private val onResult: ActivityResultLauncher<Array<String>>,
    private val promptEnabled: MutableState<Boolean>,
) {
    suspend operator fun invoke(): Unit {
        if (!promptEnabled.value) return
        val prefs = context.getSharedPreferences("alletro_permissions", Context.MODE_PRIVATE)
        if (prefs.getBoolean("onboarding_prompted", false)) return

        // Saved before the missing set is checked, so later runs return early even if nothing was
        // requested or the coroutine is cancelled during the delay.
        prefs.edit().putBoolean("onboarding_prompted", true).apply()

        val missingGroups = PermissionHelper.getMissingPermissionGroups(context)
        // distinct drops permissions shared by several groups, so each is requested once.
        val needPrompt = missingGroups.flatMap { PermissionHelper.getPermissionsForGroup(it).toList() }.distinct()
        if (needPrompt.isEmpty()) return

        delay(300)
        onResult.launch(needPrompt.toTypedArray())
    }
}
