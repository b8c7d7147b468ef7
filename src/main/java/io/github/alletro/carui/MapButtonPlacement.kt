/*
 * Tracks the map control bar while it is dragged and while the safe area changes size. Each drag
 * offset is measured from where the drag started. A resize during a drag rebuilds the layout and
 * re-anchors it at the last offset, so later offsets continue from the new layout. endDrag either
 * commits the dragged fraction or discards it, and then starts over from the saved position.
 */
package io.github.alletro.carui

internal class MapButtonPlacement(
    private var safe: DisplayRect,
    private val withReset: Boolean,
    private var saved: MapButtonPosition?,
) {
    var layout = MapControlBar.inside(safe, withReset).restore(saved)
        private set
    /**
     * anchor, anchorDx and anchorDy define the layout and offset that the current drag offsets are
     * measured against.
     */
    private var anchor = layout
    private var anchorDx = 0
    private var anchorDy = 0
    private var lastDx = 0
    private var lastDy = 0
    private var dragged: MapButtonPosition? = null

    fun dragBy(dx: Int, dy: Int) {
        lastDx = dx
        lastDy = dy
        // Subtracting the anchor offset lets offsets keep counting from drag start after a resize
        // moved the anchor.
        val moved = anchor.at(anchor.left + dx - anchorDx, anchor.top + dy - anchorDy)
        val previous = dragged ?: saved ?: layout.position()
        val requested = moved.position()
        // An axis that did not move, for example one clamped at an edge, keeps its earlier
        // fraction instead of taking the clamped one.
        val x = if (moved.left == layout.left) previous.x else requested.x
        val y = if (moved.top == layout.top) previous.y else requested.y
        if (moved.left != layout.left || moved.top != layout.top) dragged = MapButtonPosition(x, y)
        layout = moved
    }

    fun endDrag(save: Boolean): MapButtonPosition? {
        val result = dragged.takeIf { save }
        if (result != null) saved = result
        layout = MapControlBar.inside(safe, withReset).restore(saved)
        dragged = null
        anchor = layout
        anchorDx = 0
        anchorDy = 0
        lastDx = 0
        lastDy = 0
        return result
    }

    fun resize(next: DisplayRect): Boolean {
        if (next == safe) return false
        safe = next
        // An unfinished drag position wins over the saved one, so the bar stays where the user is
        // dragging it.
        layout = MapControlBar.inside(safe, withReset).restore(dragged ?: saved)
        anchor = layout
        // The last offsets become the new zero point, so the next dragBy call does not jump.
        anchorDx = lastDx
        anchorDy = lastDy
        return true
    }
}
