/*
 * Acts as a four-argument lambda with two modes. Case 0 renders row number from the list in data
 * through ItemRow.content, returning early on the skip path. The other case resolves a Typeface
 * through the J0.c_2 resolver held in data. When the result is not a G0.t_2, it wraps the result
 * in a new H0.n_2 that replaces resolver.j.
 */
package app.car.ui

import android.graphics.Typeface

class TypefaceLambda(
    val caseId: Int,
    val data: Any,
) : kotlin.jvm.internal.l_2(4), S1.g_2 {

    override fun f(p1: Any?, p2: Comparable<*>?, p3: Any?, p4: Any?): Any? {
        when (caseId) {
            0 -> {
                p1 as s.c_2
                val number = (p2 as Number).toInt()
                p3 as I.n_2
                val type = (p4 as Number).toInt()
                // Example trace: type 0 with g(p1) true gives 4, and then e(number) true adds 32
                // to give 36. Since 36 and 0x93 is 0, not 146, the row is rendered.
                var emptyType = if ((type and 6) == 0) {
                    (if ((p3 as I.s_2).g(p1)) 4 else 2) or type
                } else {
                    type
                }
                if ((type and 0x30) == 0) {
                    emptyType = emptyType or (if ((p3 as I.s_2).e(number)) 32 else 16)
                }
                if ((emptyType and 0x93) == 146 && (p3 as I.s_2).F()) {
                    p3.U()
                } else {
                    val alignment = data as List<*>
                    // number must be a valid index into data, which holds the reversed list from
                    // LazyListBuilder.
                    val text = alignment[number] as String
                    val composer2 = p3 as I.s_2
                    composer2.a0(-1988912859)
                    ItemRow.content(text, composer2, 0)
                    composer2.r(false)
                }
                return Unit
            }
            else -> {
                p1 as G0.r_2
                p2 as G0.l_2
                val value = (p3 as G0.j_2).a
                val type = (p4 as G0.k_2).a
                val resolver = data as J0.c_2
                val typeface = (resolver.e as G0.f_2).b(p1, p2, value, type)
                val result: Typeface
                // For a non-G0.t_2 result, an H0.n_2 is built from it and the previous resolver.j,
                // stored back into j, and its c field is returned. For a G0.t_2 result, its h
                // field is returned directly.
                if (typeface !is G0.t_2) {
                    val holder = H0.n_2(typeface, resolver.j)
                    resolver.j = holder
                    result = holder.c as Typeface
                } else {
                    result = typeface.h as Typeface
                }
                return result
            }
        }
    }
}
