/*
 * Each theme colour is a getter that reads CarThemeState.dark on every access, so flipping the
 * flag changes the next read. Because dark is a plain var rather than Compose state, changing it
 * does not by itself trigger recomposition.
 */
package io.github.alletro.carui

import androidx.compose.ui.graphics.Color

val CarBg: Color get() = Color(if (CarThemeState.dark) 0xFF05050C else 0xFFE8EEF6)

/**
 * In the light theme the panel colour has alpha 0xF7, so it is slightly translucent, unlike the
 * other colours.
 */
val CarPanel: Color get() = Color(if (CarThemeState.dark) 0xFF151426 else 0xF7F7FBFE)

val CarCard: Color get() = Color(if (CarThemeState.dark) 0xFF1B2637 else 0xFFDCE8F5)

val CarGlowA: Color get() = Color(if (CarThemeState.dark) 0xFF25116A else 0xFFCFE4FA)

val CarGlowB: Color get() = Color(if (CarThemeState.dark) 0xFF191647 else 0xFFE8F2FF)

val CarAccent: Color get() = Color(if (CarThemeState.dark) 0xFF22D3EE else 0xFF2F80ED)

val CarInk: Color get() = Color(if (CarThemeState.dark) 0xFFF5F5FA else 0xFF1F2A37)

val CarMuted: Color get() = Color(if (CarThemeState.dark) 0xFFB4B5C5 else 0xFF64748B)
