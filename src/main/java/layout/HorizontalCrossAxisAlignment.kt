/*
 * Wraps a HorizontalAlignment as a SpacerBlock. align delegates to the alignment with 0, the given
 * size and the layout direction. Equality and hash depend only on the wrapped alignment, so two
 * instances with equal alignments are interchangeable.
 */
package layout

import layout.alignment.HorizontalAlignment
import layout.unit.LayoutDirection

class HorizontalCrossAxisAlignment(val alignment: HorizontalAlignment) : SpacerBlock() {
    override fun align(size: Int, layoutDirection: LayoutDirection?): Int {
        // A null layoutDirection is passed through unchanged.
        return alignment.align(0, size, layoutDirection)
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HorizontalCrossAxisAlignment) return false

        if (alignment != other.alignment) return false

        return true
    }

    override fun hashCode(): Int {
        return alignment.hashCode()
    }

    override fun toString(): String {
        return "HorizontalCrossAxisAlignment(horizontal=${alignment})"
    }
}
