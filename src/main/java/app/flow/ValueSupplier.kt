/*
 * Each call re-reads source and then casts or wraps the value by kind, so it sees the value held
 * at that moment.
 */
package app.flow

import kotlin.jvm.internal.Lambda

/** Zero-argument readers of [source], selected by [kind]. */
@Suppress("UNCHECKED_CAST")
class ValueSupplier(private val source: I.e1_2<*>, private val kind: Int) : Lambda<Any?>(0), () -> Any? {
    private val v: Any? get() = source.value

    override fun invoke(): Any? = when (kind) {
        0 -> a0.c_2((v as a0.c_2).a)
        1 -> {
            B.M_2.a
            a0.c_2((v as a0.c_2).a)
        }
        2 -> v as E.h_2
        3 -> v as Float
        // Kinds 4 and 5 both return true only for a strictly positive number, so zero gives false.
        4 -> (v as Number).toFloat() > 0f
        5 -> (v as Number).toFloat() > 0f
        6 -> s.g_2(v as (Any?) -> Any?)
        7 -> (v as () -> Any?)() as s.h_2
        else -> (source as I.h0_2<*>).value as Boolean
    }
}
