/*
 * Translates numeric usage codes into media keycodes. Each supported key goes first to a
 * caller-supplied session handler and falls back to a system handler. dispatch returns a label
 * naming the path that took the key.
 */
package io.github.alletro.carui

import android.view.KeyEvent

/**
 * Maps media key usage codes to the underlying KeyEvent keycode.
 * We return 0 for keys we don't act on.
 */
object CarMediaKeys {
    fun keyCode(usage: Int): Int {
        return when (usage) {
            176 -> KeyEvent.KEYCODE_MEDIA_PLAY
            177 -> KeyEvent.KEYCODE_MEDIA_PAUSE
            181 -> KeyEvent.KEYCODE_MEDIA_NEXT
            182 -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            205 -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            179 -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            180 -> KeyEvent.KEYCODE_MEDIA_REWIND
            183, 185 -> KeyEvent.KEYCODE_MEDIA_STOP
            else -> 0  // 0 = unsupported
        }
    }

    fun dispatch(usage: Int, session: (Int) -> Boolean, system: (Int) -> Unit): String {
        val code = keyCode(usage)
        return when {
            code == 0 -> "unsupported"
            // A throwing session handler counts as false, so the key then goes to system; for
            // example, usage 205 becomes PLAY_PAUSE, and if session returns false, system receives
            // it.
            runCatching { session(code) }
                .getOrDefault(false) -> "selected-session"
            else -> {
                system(code)
                "system-active-session"
            }
        }
    }
}
