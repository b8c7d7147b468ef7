/*
 * Has two behaviors chosen by caseId. Case 0 appends the items to a lazy-list scope in reverse
 * order, with one TypefaceLambda row per entry reading from the reversed copy. The other case
 * tests a string query against the items through a2.l_2.o0 and returns the Boolean result.
 */
package app.car.ui

import java.util.Collections

class LazyListBuilder(
    val caseId: Int,
    val items: List<String>,
) : S1.c_2 {

    override fun invoke(p1: Any?): Any? {
        return when (caseId) {
            0 -> {
                val scope = p1 as s.g_2
                val col = items
                // Newest entries first.
                val items = if (col.size <= 1) col.toList()
                else col.toMutableList().also { Collections.reverse(it) }
                // Zero or one item is only copied. For example, [a, b, c] becomes [c, b, a], so
                // TypefaceLambda index 0 shows c.
                val size = items.size
                val p = B.P_2(1, items)
                val w = TypefaceLambda(0, items)
                val f = s.f_2(
                    p, Q.a_2(
                        -632812321, w, true
                    )
                )
                val intervals = scope.a
                if (size < 0) {
                    throw IllegalArgumentException(A.k_2.f(size, "size should be >=0, but was ").toString())
                }
                // An empty list adds nothing. Otherwise the interval starts at intervals.h, and h
                // then grows by size; for example, h = 4 with 3 items leaves h = 7.
                if (size != 0) {
                    val interval = t.h_2(intervals.h, size, f)
                    intervals.h += size
                    (intervals.i as K.d_2).b(interval)
                }
                Unit
            }

            else -> {
                val t = p1 as String
                // An empty query returns false without calling o0.
                val len = t.length > 0
                val matches = len && items.any { a2.l_2.o0(t, it, false) }

                matches
            }
        }
    }
}
