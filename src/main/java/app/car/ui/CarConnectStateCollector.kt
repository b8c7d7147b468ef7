/*
 * Wraps a callback as a tap detector, so each tap detected in the given pointer scope calls
 * onStateChanged.
 */
package app.car.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private class CarConnectStateCollector(
    private val onStateChanged: () -> Unit,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { onStateChanged() })
    }
}
