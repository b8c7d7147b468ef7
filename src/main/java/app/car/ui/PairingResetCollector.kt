/*
 * Suspends in tap detection on the given pointer input scope, and taps run an empty callback.
 */
package app.car.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private class PairingResetCollector {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { })
    }
}
