package app.car.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears a shown status message after two seconds. */
suspend fun resetStatus(messageState: MutableState<String?>) {
    // Returns at once when no message is shown.
    if (messageState.value != null) {
        delay(2000L)
        // This line is skipped if the coroutine is cancelled during the delay.
        messageState.value = null
    }
}
