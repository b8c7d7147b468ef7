/*
 * Lays out a vertical stack of square control buttons inside a safe rectangle, moves it within
 * that rectangle, and hit-tests it. It also converts its place to and from fractions of the free
 * travel. Every move returns a new immutable bar and clamps it so that the whole stack stays
 * inside the safe rectangle.
 */
package io.github.alletro.carui

import kotlin.math.roundToInt

internal class MapControlBar private constructor(
    private val safe: DisplayRect,
    val buttons: Map<MapControl, DisplayRect>,
) {
    private val travelX get() = buttons.values.firstOrNull()?.let { safe.width - it.width } ?: 0
    /**
     * The free vertical space is the safe height minus the stack height, measured from the top to
     * the last button's bottom.
     */
    private val travelY get() = buttons.values.lastOrNull()?.let { safe.height - (it.bottom - top) } ?: 0
    val left get() = buttons.values.firstOrNull()?.x ?: safe.x
    val top get() = buttons.values.firstOrNull()?.y ?: safe.y

    fun at(x: Int, y: Int): MapControlBar {
        val dx = x.coerceIn(safe.x, safe.x + travelX) - left
        val dy = y.coerceIn(safe.y, safe.y + travelY) - top
        // When clamping leaves the bar where it is, the same instance is returned.
        if (dx == 0 && dy == 0) return this
        return MapControlBar(safe, buttons.mapValues { (_, r) -> r.copy(x = r.x + dx, y = r.y + dy) })
    }

    fun hit(x: Int, y: Int): MapControl? = buttons.entries.firstOrNull { (_, r) ->
        x in r.x until r.right && y in r.y until r.bottom
    }?.key

    fun position(): MapButtonPosition = MapButtonPosition(
        (left - safe.x).toFloat() / travelX.coerceAtLeast(1),
        (top - safe.y).toFloat() / travelY.coerceAtLeast(1),
    )

    fun restore(position: MapButtonPosition?): MapControlBar {
        // A missing or non-finite position leaves the default layout in place.
        if (position == null || position.x.isInfinite() || position.x.isNaN() || position.y.isInfinite() || position.y.isNaN()) return this
        return at(
            safe.x + (travelX * position.x.coerceIn(0f, 1f)).roundToInt(),
            safe.y + (travelY * position.y.coerceIn(0f, 1f)).roundToInt(),
        )
    }

    companion object {
        fun inside(safe: DisplayRect, withReset: Boolean): MapControlBar {
            val controls = if (withReset) MapControl.entries else listOf(MapControl.HOME)
            // For example, with safe (0,0,400×600) and reset shown: spacing is min(20, 50) = 20,
            // size is min(124, 400, 580/2) = 124, and x is 400−124−36 = 240. firstY is
            // (600−248−20)/2 = 166, so the buttons sit at y = 166 and y = 310.
            val spacing = if (withReset) minOf(20, safe.height / 12) else 0
            val size = minOf(124, safe.width, (safe.height - spacing) / controls.size)
            // If two buttons do not fit, only HOME is tried. If even that does not fit, the result
            // is a bar with no buttons.
            if (size <= 0) return if (withReset) inside(safe, false) else MapControlBar(safe, emptyMap())
            val x = safe.right - size - minOf(36, safe.width - size)
            val firstY = safe.y + (safe.height - size * controls.size - spacing) / 2
            return MapControlBar(safe, controls.mapIndexed { i, control ->
                control to DisplayRect(x, firstY + i * (size + spacing), size, size)
            }.toMap())
        }
    }
}
