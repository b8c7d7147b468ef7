/*
 * Hit-tests a point against layout only for the very same owner token, and for visible only among
 * drawn controls.
 */
package io.github.alletro.carui

internal data class MapOverlayInput(
    val owner: Any,
    val layout: MapControlBar,
    val drawn: Set<MapControl> = emptySet(),
) {
    fun slot(token: Any, x: Int, y: Int) = if (owner === token) layout.hit(x, y) else null

    fun visible(token: Any, x: Int, y: Int) = slot(token, x, y)?.takeIf { it in drawn }
}
