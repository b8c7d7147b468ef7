package io.github.alletro.carui

// Reports true once when state 3 follows state 1 or 2, unless null or state 7 came in between.
internal class PlaybackAudioResume(initial: Int?) {
    private var armed = initial == 2 ||
        initial == 1

    fun onState(state: Int?): Boolean {
        if (state == 2 || state == 1) armed = true
        if (state == null || state == 7) armed = false
        if (state != 3) return false
        val wasPaused = armed
        // Disarm so a repeated state 3 reports false until another 1 or 2.
        armed = false
        return wasPaused
    }
}
