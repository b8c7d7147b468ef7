package app.flow

import kotlin.jvm.internal.Lambda

/** Forwards a pointer change or an offset to [consumer], selected by [kind]. */
class ValueForwarder(
    private val consumer: x.h0_2,
    private val kind: Int
) : Lambda<Any?>(1), (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? = run {
    when (this.kind) {
        0 -> run {
            val change = p1 as m0.s_2
            // The consumer receives the change before change.a() is called on it.
            consumer.d(m0.q_2.i(change, false))
            change.a()
        }
        else -> run {
            // Only the raw packed long is forwarded, not the wrapper.
            this.consumer.c((p1 as a0.c_2).a)
        }
    }
    Unit
    }
}
