/*
 * Acts as the click handler for two update-banner buttons, and the constructor's parameter order
 * picks which one. Both hide the banner through dismissState. One then opens a download or release
 * page; the other records the release tag.
 */
package app.headunit

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import update.ReleaseInfo

internal class UpdateAction private constructor(
    private val kind: Int,
    private val context: Context,
    private val update: ReleaseInfo,
    private val dismissState: MutableState<Boolean>,
) : () -> Unit {

    // Dismisses and opens update.apkUrl, or update.pageUrl when there is none.
    constructor(update: ReleaseInfo, dismissState: MutableState<Boolean>, context: Context) : this(0, context, update, dismissState)

    // Dismisses and saves the dismissed release tag.
    constructor(context: Context, update: ReleaseInfo, dismissState: MutableState<Boolean>) : this(1, context, update, dismissState)

    override fun invoke() {
        when (kind) {
            0 -> {
                // Dismissed before the launch so the banner closes even when no activity can
                // handle the link; runCatching swallows that failure.
                dismissState.value = true
                val url = update.apkUrl ?: update.pageUrl
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work when context is not an Activity.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            else -> {
                dismissState.value = true
                val prefs = context.applicationContext
                    .getSharedPreferences("alletro_update", Context.MODE_PRIVATE)
                prefs.edit().putString("dismissed_tag", update.tag).apply()
            }
        }
    }
}
