/*
 * Holds the single active binding of an input source to a display and its size. A new bind
 * replaces it.
 */
package io.github.alletro.carui

internal class MapCardInputState {
    class Binding(
        val source: Any,
        val displayId: Int,
        val width: Int,
        val height: Int,
    ) {
        fun scaleFrom(viewWidth: Int, viewHeight: Int): Pair<Float, Float> {
            require(viewWidth > 0 && viewHeight > 0)
            // For example, a 1920×720 display shown in a 960×360 view gives (2.0, 2.0).
            return width / viewWidth.toFloat() to height / viewHeight.toFloat()
        }
    }

    /**
     * Volatile so that a binding replaced on one thread is seen by readers on others.
     */
    @Volatile
    var current: Binding? = null
        private set

    fun bind(source: Any, displayId: Int, width: Int, height: Int) {
        require(displayId > 0 && width > 0 && height > 0)
        current = Binding(source, displayId, width, height)
    }

    /**
     * Reference equality means a binding taken before a later bind or clear is rejected, even if
     * its values are the same.
     */
    fun accepts(binding: Binding): Boolean = current === binding

    fun clear() {
        current = null
    }

    /**
     * Returns null unless the current binding belongs to this exact source object.
     */
    fun acquire(source: Any): Binding? = current?.takeIf { it.source === source }
}
