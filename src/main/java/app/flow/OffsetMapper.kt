/*
 * Converts between packed a0.c_2 offsets and m.p_2 pairs: kind 0 unpacks, kind 1 packs, and other
 * kinds return Unit.
 */
package app.flow

import kotlin.jvm.internal.Lambda

/** Converters between packed offsets and two-component vectors, selected by [kind]. */
class OffsetMapper(arity: Int, private val kind: Int) : Lambda<Any?>(arity), (Any?) -> Any? {
    companion object {
        val toOffset = OffsetMapper(1, 0)
        val toPoint = OffsetMapper(1, 1)
        val discard = OffsetMapper(1, 2)
    }

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val packed = (p1 as a0.c_2).a
            // Values that fail M0.n_2.F yield the B.M_2.a fallback instead of a pair.
            if (M0.n_2.F(packed)) m.p_2(a0.c_2.d(packed), a0.c_2.e(packed))
            else B.M_2.a
        }
        1 -> {
            val vector = p1 as m.p_2
            a0.c_2(M0.n_2.h(vector.a, vector.b))
        }
        else -> Unit
    }
}
