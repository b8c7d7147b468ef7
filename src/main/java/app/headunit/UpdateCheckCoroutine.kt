/*
 * Runs the update check only when the stored last-check time is far enough in the past. With no
 * stored value it reads 0, so the first run always checks.
 */
package app.headunit

import android.content.Context
import update.UpdateChecker

internal class UpdateCheckCoroutine(
    private val context: Context,
) {
    suspend operator fun invoke() {
        val ctx = context.applicationContext
        val lastChecked = ctx.getSharedPreferences("alletro_update", Context.MODE_PRIVATE).getLong("last_check_at", 0L)
        val now = System.currentTimeMillis()
        // Checks again once six hours have passed.
        if (now - lastChecked > 21600000L) {
            UpdateChecker.checkForUpdate(context)
        }
    }
}
