/*
 * Supplies the text for the update buttons: mode 0 shows its label in the primary colour, and any
 * other mode shows a different label in the muted colour.
 */
package app.headunit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.theme.AppColors

internal class TextButtonLabel(
    private val mode: Int,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        when (mode) {
            0 -> Text(
                text = "去下载",
                color = AppColors.accent(),
            )
            else -> Text(
                text = "稍后",
                color = AppColors.textSecondary(),
            )
        }
    }

    /**
     * Two shared instances, so callers use DownloadButton or LaterButton instead of constructing
     * one.
     */
    companion object {
        val DownloadButton = TextButtonLabel(0)
        val LaterButton = TextButtonLabel(1)
    }
}
