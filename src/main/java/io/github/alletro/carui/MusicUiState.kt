/*
 * Exposes appView as Compose state, so composables that read it recompose when it changes.
 */
package io.github.alletro.carui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Compose-observable music UI state. */
object MusicUiState {
    var appView by mutableStateOf(false)
}
