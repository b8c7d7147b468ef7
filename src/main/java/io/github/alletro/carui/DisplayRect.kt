/*
 * Holds an integer rectangle as an origin plus a size, with derived right and bottom edges and the
 * overlap test that DisplayLayout uses for clipping.
 */
package io.github.alletro.carui

import kotlin.math.max

internal data class DisplayRect(val x: Int, val y: Int, val width: Int, val height: Int) {
    val bottom: Int get() = y + height
    val right: Int get() = x + width

    fun intersect(other: DisplayRect): DisplayRect? {
        val left = max(x, other.x)
        val top = max(y, other.y)
        val nextRight = minOf(right, other.right)
        val nextBottom = minOf(bottom, other.bottom)
        // Rects that only touch or are disjoint give null. For example, x ranges 0..10 and 10..20
        // have no positive-width overlap.
        return if (nextRight > left && nextBottom > top) {
            DisplayRect(left, top, nextRight - left, nextBottom - top)
        } else null
    }
}
