/*
 * A one-argument callback (Lambda arity 1). Given a PlaceableScope, it asks the state's
 * measurePolicy for a result from the space left beyond the constraints' minimums and the scope's
 * layout direction. It then places with that result's value.
 */
package layout

import kotlin.jvm.internal.Lambda
import layout.geometry.IntPacking
import layout.measure.Constraints
import layout.measure.LayoutScope
import layout.measure.PlaceableScope
import layout.unit.IntSizeResult
import layout.unit.PackedIntSize

class OffsetPlacement(
    private val state: MeasureState,
    private val maxWidth: Int,
    private val size: Constraints,
    private val maxHeight: Int,
    private val scope: LayoutScope
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? {
        val places = obj as PlaceableScope

        val mMeasurePolicy = state.measurePolicy
        // Example: maxWidth 100 with minWidth 40 and maxHeight 50 with minHeight 10 packs (60,
        // 40).
        val result = mMeasurePolicy.invoke(
            PackedIntSize(
                IntPacking.pack(
                    maxWidth - size.minWidth,
                    maxHeight - size.minHeight
                )
            ), scope.layoutDirection
        )

        // Throws ClassCastException if the policy returns anything other than an IntSizeResult.
        val value = (result as IntSizeResult).value
        PlaceableScope.place(places, size, value)

        return Unit
    }
}
