/*
 * Renders one of three pieces of update UI chosen by index. first, second and third hold that
 * piece's arguments untyped, so each slot must carry the type its branch casts to. Index 0 is the
 * download button and 1 the later button, each using an UpdateAction as its click and a shared
 * TextButtonLabel as its text. Any other index draws a full-screen scrim holding a message panel.
 */
package app.headunit

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import app.bluetooth.CarComponents
import app.theme.AppColors
import update.ReleaseInfo

internal class ComposeBlock(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val index: Int,
) {

    /**
     * Builds the later button (index 1), storing data in first, context in second and dismissState
     * in third, the order the index 1 branch reads back.
     */
    constructor(context: Context, data: ReleaseInfo, dismissState: MutableState<Boolean>) : this(data, context, dismissState, 1)

    @Composable
    operator fun invoke() {
        when (index) {
            0 -> {
                val data = first as ReleaseInfo
                val context = second as Context
                val onClick = remember(data, context) { UpdateAction(data, third as MutableState<Boolean>, context) }
                TextButton(onClick = onClick) { TextButtonLabel.DownloadButton(this) }
            }
            1 -> {
                val context = second as Context
                val data = first as ReleaseInfo
                val onClick = remember(context, data) { UpdateAction(context, data, third as MutableState<Boolean>) }
                TextButton(onClick = onClick) { TextButtonLabel.LaterButton(this) }
            }
            else -> {
                // Full-screen overlay: tapping outside the panel dismisses it.
                val onDismiss = first as () -> Unit
                // The scrim background comes before the padding in the chain. It therefore covers
                // the whole screen, while the 20 dp and system-bar insets only move the panel
                // inward.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppColors.LocalAppColors.current.scrim, RectangleShape)
                        .pointerInput(Unit) { detectTapGestures { onDismiss() } }
                        .padding(20.dp)
                        .systemBarsPadding(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The panel's empty tap detector consumes taps inside it, so they never reach
                    // the scrim's handler and only outside taps call onDismiss.
                    CarComponents.glassPanel(
                        modifier = Modifier.fillMaxWidth().pointerInput(Unit) { detectTapGestures { } },
                        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 20.dp),
                    ) {
                        CarComponents.panelMessage(second as String, onDismiss, third as () -> Unit)
                    }
                }
            }
        }
    }
}
