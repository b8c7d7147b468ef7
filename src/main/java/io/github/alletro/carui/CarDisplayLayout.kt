/*
 * Holds the current display layout in a state flow and derives content and home-button rectangles
 * from it. While no layout is set, the whole width-by-height area is used.
 */
package io.github.alletro.carui

import kotlinx.coroutines.flow.MutableStateFlow

internal object CarDisplayLayout {
    val state = MutableStateFlow<DisplayLayout?>(null)

    fun contentBounds(width: Int, height: Int): DisplayRect =
        state.value?.contentBounds(width, height) ?: DisplayRect(0, 0, width, height)

    fun homeButtonBounds(width: Int, height: Int): DisplayRect {
        val content = contentBounds(width, height)
        // With no layout, a 1920x720 area gives size 104 and inset 36, placing the button 140 px
        // left of the right edge at y 308. An 80x60 area gives size 60 and inset 20.
        val size = 104.coerceAtMost(content.width.coerceAtMost(content.height))
        val rightInset = 36.coerceAtMost((content.width - size).coerceAtLeast(0))
        return DisplayRect(content.right - rightInset - size, content.y + ((content.height - size) / 2), size, size)
    }
}
