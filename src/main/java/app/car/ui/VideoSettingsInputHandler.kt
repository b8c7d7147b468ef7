/*
 * Applies one edited settings value, chosen by kind, to a Compose state and, for some kinds, also
 * to stored preferences or the session.
 */
package app.car.ui

import androidx.compose.runtime.MutableState
import io.github.alletro.session.SessionManager

import app.prefs.SettingsStore

class VideoSettingsInputHandler(
    val state: MutableState<Any?>,
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> state.value = value as String
            // Kind 1 stores false in state rather than the string, after publishing the string and
            // clearing the override.
            1 -> {
                val raw: String = value as String
                SettingsStore.publishAddress(raw)
                SessionManager.setOverride(null)
                state.value = false
            }
            2 -> state.value = value as String
            3 -> {
                // Keep at most five digits of the typed width
                val digits = (value as String).filter { it.isDigit() }.take(5)
                state.value = digits
                val width = (state.value as String).toIntOrNull()
                // Only widths of 320 or more are saved, but the field keeps any digits: "3000"
                // saves 3000, "300" is shown but saves nothing, and "" parses to null.
                if (width != null) {
                    if (width >= 320) SettingsStore.requirePrefs().edit().putInt("video_width", width.coerceAtLeast(2)).apply()
                }
            }
            4 -> {
                // Keep at most five digits of the typed height
                val digits = (value as String).filter { it.isDigit() }.take(5)
                state.value = digits
                val height = (state.value as String).toIntOrNull()
                if (height != null) {
                    // Same pattern with a floor of 240: "720" is saved, while "200" is only shown.
                    if (height >= 240) SettingsStore.requirePrefs().edit().putInt("video_height", height.coerceAtLeast(2)).apply()
                }
            }
            5 -> {
                val fps = value as Int
                state.value = fps
                // State keeps the raw value while prefs get it clamped, so 90 is shown as 90 but
                // saved as 60, and 10 is saved as 20.
                SettingsStore.requirePrefs().edit().putInt("video_fps", fps.coerceIn(20, 60)).apply()
            }
            6 -> {
                val checked: Boolean = value as Boolean
                SettingsStore.requirePrefs().edit().putBoolean("screen_resource_lifecycle", checked).apply()
                val saved: Boolean = SettingsStore.requirePrefs().getBoolean("screen_resource_lifecycle", false)
                // State takes the value read back from prefs, which is false when none is stored,
                // rather than the incoming flag.
                state.value = saved
                SessionManager.log("SCREEN-LIFECYCLE: 实验开关=" + (if (checked) "开" else "关") + "，下次连接生效")
            }
            7 -> state.value = value as String
            else -> state.value = value as String
        }
    }
}
