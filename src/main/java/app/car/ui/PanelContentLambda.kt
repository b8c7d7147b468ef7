/*
 * Holds one of two composable renderings in one class, chosen by which secondary constructor built
 * it, and draws it when invoked as a function. Arguments go into three untyped slots, and invoke()
 * casts them back by mode, so each constructor's slot order must match the casts. Mode 0 draws a
 * dimmed full-screen overlay that calls onDismiss on an outside tap, with a GlassPanel holding
 * PanelBody. Mode 1 draws a button that writes the (title, address) pair into state and raises
 * loadingState.
 */
package app.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Mode 0: full-screen overlay that closes on a tap outside and shows a glass panel.
 * Mode 1: the button that confirms the selected head unit.
 */
@Suppress("UNCHECKED_CAST")
class PanelContentLambda private constructor(
    private val mode: Int,
    private val state: MutableState<*>,
    private val enabledState: MutableState<*>,
    private val firstArg: Any,
    private val secondArg: Any,
    private val thirdArg: Any
) {

    /**
     * Mode 0 slots: first is onDismiss, second is onConfirm, third is the panel content.
     */
    constructor(
        state: MutableState<*>,
        enabledState: MutableState<*>,
        onDismiss: () -> Unit,
        onConfirm: () -> Unit,
        content: @Composable () -> Unit
    ) : this(0, state, enabledState, onDismiss, onConfirm, content)

    /**
     * Mode 1 slots: first is title, second is address, third is loadingState. state must hold a
     * Pair<String, String>? and enabledState a Boolean, or the casts in invoke fail.
     */
    constructor(
        state: MutableState<*>,
        title: String,
        address: String,
        enabledState: MutableState<*>,
        loadingState: MutableState<*>
    ) : this(1, state, enabledState, title, address, loadingState)

    @Composable
    operator fun invoke() {
        // The primary constructor is private, so only modes 0 and 1 exist, and every non-zero mode
        // takes the button branch.
        when (mode) {
            0 -> {
                val onDismiss = firstArg as () -> Unit
                // Background and tap detection are applied before padding, so taps in the 20dp
                // margin also dismiss. safeDrawingPadding keeps the panel clear of system bars.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(LocalAppColors.current.overlay)
                        .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) }
                        .padding(20.dp)
                        .safeDrawingPadding(),
                    contentAlignment = Alignment.Center
                ) {
                    GlassPanel(
                        modifier = Modifier
                            .fillMaxWidth()
                            // Consumes taps so they don't reach the dismissing background.
                            .pointerInput(Unit) { detectTapGestures { } },
                        contentPadding = PaddingValues(20.dp)
                    ) {
                        // PanelBody takes onConfirm before onDismiss, which is the reverse of the
                        // slot order.
                        PanelBody(
                            state,
                            enabledState,
                            secondArg as () -> Unit,
                            onDismiss,
                            thirdArg as @Composable () -> Unit
                        )
                    }
                }
            }
            else -> {
                val title = firstArg as String
                val address = secondArg as String
                val loadingState = thirdArg as MutableState<Boolean>
                // Keying remember on state, title and address rebuilds the click lambda only when
                // one of them changes.
                Button(
                    onClick = remember(state, title, address) {
                        {
                            (state as MutableState<Pair<String, String>?>).value = title to address
                            loadingState.value = true
                        }
                    },
                    enabled = !(enabledState.value as Boolean),
                    content = { GrantButtonLabel() }
                )
            }
        }
    }
}
