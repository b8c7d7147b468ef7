/*
 * A SpacerBlock fixed to VerticalAlignments.defaultVertical that delegates align with 0 and the
 * size. Equality compares the alignment, and the hash comes from its bias.
 */
package layout

import layout.alignment.Alignment
import layout.alignment.VerticalAlignments
import layout.unit.LayoutDirection

class VerticalCrossAxisAlignment : SpacerBlock() {
    val alignment: Alignment = VerticalAlignments.defaultVertical

    override fun align(size: Int, layoutDirection: LayoutDirection?): Int {
        // layoutDirection is not passed on, so the result is the same in either direction.
        return alignment.align(0, size)
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerticalCrossAxisAlignment) return false

        if (alignment != other.alignment) return false

        return true
    }

    override fun hashCode(): Int = alignment.bias.hashCode()

    override fun toString(): String {
        return "VerticalCrossAxisAlignment(vertical=${alignment})"
    }
}
