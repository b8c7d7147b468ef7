/*
 * Implements a three-argument function whose behaviour is fixed by kind at construction. Kind 1
 * applies a typeface span to text, kind 2 lays out a child from p2 with its size possibly
 * collapsed to zero, and kind 5 forwards offset deltas into fields kept on a node. The remaining
 * kinds build composition results. Those composable branches share one pattern: each value read
 * from composer is compared by identity with the I.m_2.a sentinel or checked with a change test,
 * is rebuilt and passed to k0 only when needed, and the branch ends with r(false) after its
 * opening a0 call.
 */
package app.flow

import android.graphics.Typeface
import android.text.Spannable
import kotlin.jvm.internal.Lambda

/** Three-argument callbacks selected by [kind]; the composable ones work on the composer's remembered slots directly. */
@Suppress("UNCHECKED_CAST")
class ComposableLambda : Lambda<Any?>, (Any?, Any?, Any?) -> Any? {
    /**
     * Selects the branch in invoke; any value other than 0 through 5 falls to the final else
     * branch.
     */
    private val kind: Int
    private val target: Any?
    private val extra: Any?

    constructor(kind: Int, action: (Any?) -> Any?, target: Any?) : super(3) {
        // This constructor stores action as extra, so the two constructors differ only in
        // parameter order; both pass 3 to super to match the three-argument invoke.
        this.kind = kind; this.extra = action; this.target = target
    }
    constructor(target: Any?, kind: Int, extra: Any?) : super(3) {
        this.kind = kind; this.target = target; this.extra = extra
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (kind) {
        0 -> {
            val composer = p2 as I.s_2
            composer.a0(759876635)
            val empty = I.m_2.a
            var centerSlot = composer.P()
            // The center state is built only when the read value is the sentinel, and later passes
            // reuse the stored one.
            if (centerSlot === empty) {
                centerSlot = I.d_2.F(target as () -> Any?)
                composer.k0(centerSlot)
            }
            val centerState = centerSlot as I.e1_2<*>
            var animatableSlot = composer.P()
            if (animatableSlot === empty) {
                // The animatable starts from the center value read at creation and is not rebuilt
                // when that value later changes, since this slot is refilled only on the sentinel.
                val initial = a0.c_2((centerState.value as a0.c_2).a)
                val threshold = a0.c_2(B.M_2.c)
                animatableSlot = m.d_2(initial, B.M_2.b, threshold, 8)
                composer.k0(animatableSlot)
            }
            val animatable = animatableSlot as m.d_2
            val animatableChanged = composer.i(animatable)
            var effectSlot = composer.P()
            // The effect is rebuilt whenever i reports a change for the animatable, as well as on
            // the first pass.
            if (animatableChanged || effectSlot === empty) {
                effectSlot = B.L_2(centerState, animatable, null)
                composer.k0(effectSlot)
            }
            I.d_2.f(composer, effectSlot as (Any?, Any?) -> Any?, Unit)
            val animationState = animatable.c
            val stateChanged = composer.g(animationState)
            var supplierSlot = composer.P()
            // Wrapping animationState in ValueSupplier kind 0 gives extra a reader that copies the
            // current packed value on every call.
            if (stateChanged || supplierSlot === empty) {
                supplierSlot = ValueSupplier(animationState, 0)
                composer.k0(supplierSlot)
            }
            val result = (extra as (Any?) -> Any?)(supplierSlot as () -> Any?) as U.q_2
            composer.r(false)
            result
        }
        1 -> {
            val style = p1 as B0.D
            val startIndex = (p2 as Number).toInt()
            val endIndex = (p3 as Number).toInt()
            val family = style.f
            val weight = style.c ?: G0.l_2.j
            // Missing style parts fall back: weight to G0.l_2.j, the style code to 0 and the
            // synthesis code to 1.
            val fontStyle = G0.j_2(style.d?.a ?: 0)
            val synthesis = G0.k_2(style.e?.a ?: 1)
            // The typeface returned by extra covers startIndex up to endIndex with flag 33, which
            // is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge stays outside
            // the span.
            val typeface = (extra as (Any?, Any?, Any?, Any?) -> Any?)(family, weight, fontStyle, synthesis) as Typeface
            (target as Spannable).setSpan(E0.b_2(1, typeface), startIndex, endIndex, 33)
            Unit
        }
        2 -> {
            val layoutScope = p1 as q0.J_2
            val placeable = (p2 as q0.G_2).d((p3 as N0.a_2).a)
            // When G() is false the placeable's own h and i are used. When it is true, extra tests
            // target's current d value, and a false result gives 0L, which the unpacking below
            // turns into 0 by 0.
            val packedSize = if (layoutScope.G()) {
                val value = (target as m.i0_2).d.value
                if (!((extra as (Any?) -> Any?)(value) as Boolean)) 0L
                else M0.f_2.f(placeable.h, placeable.i)
            } else {
                M0.f_2.f(placeable.h, placeable.i)
            }
            // Unpack the two 32-bit halves of the packed size
            layoutScope.R(
                (packedSize shr 32).toInt(),
                (packedSize and 0xFFFFFFFFL).toInt(),
                G1.w_2.h,
                A.i_2(placeable, 4)
            )
        }
        3 -> {
            val composer = p2 as I.s_2
            composer.a0(-353972293)
            val currentValue = (target as n.X_2).a(extra as q.j_2, composer)
            val valueChanged = composer.g(currentValue)
            var rememberedValue = composer.P()
            // The holder is rebuilt whenever g reports that currentValue changed, so it keeps
            // wrapping the latest value.
            if (valueChanged || rememberedValue === I.m_2.a) {
                rememberedValue = n.a0_2(currentValue)
                composer.k0(rememberedValue)
            }
            val holder = rememberedValue as n.a0_2
            composer.r(false)
            holder
        }
        4 -> {
            val composer = p2 as I.s_2
            if (((p3 as Number).toInt() and 0x11) == 16 && composer.F()) {
                composer.U()
            } else {
                // The holder is made once and kept. Its list a is cleared before extra refills it,
                // so entries from an earlier pass don't pile up.
                var rememberedValue = composer.P()
                if (rememberedValue === I.m_2.a) {
                    rememberedValue = o.i_2()
                    composer.k0(rememberedValue)
                }
                val valueHolder = rememberedValue as o.i_2
                valueHolder.a.clear()
                (extra as (Any?) -> Any?)(valueHolder)
                valueHolder.a(target as o.b_2, composer, 0)
            }
            Unit
        }
        5 -> {
            val previous = p1 as m0.s_2
            val current = p2 as m0.s_2
            val offset = (p3 as a0.c_2).a
            val node = target as p.m0_2
            // Only events that pass the node.x test are forwarded; all others are ignored.
            if (node.x.invoke(previous) as Boolean) {
                // C guards the one-time setup: A is created if it is missing, and the t call with
                // a p.L_2 block runs only while C is false, so later events only send deltas.
                if (!node.C) {
                    if (node.A == null) node.A = d2.j_2.a(Int.MAX_VALUE, 6, null)
                    node.C = true
                    b2.E_2.t(node.y0(), null, null, p.L_2(node, null), 3)
                }
                M0.f_2.j(extra as n0.b_2, previous)
                // The delta combines current.c with offset through a0.c_2.g; the A?.l call sends
                // nothing while A is null.
                val delta = a0.c_2.g(current.c, offset)
                node.A?.l(p.t_2(delta))
            }
            Unit
        }
        else -> {
            val composer = p2 as I.s_2
            composer.a0(-102778667)
            val empty = I.m_2.a
            var scopeSlot = composer.P()
            // The scope holder is created on the first pass and reused on every later pass.
            if (scopeSlot === empty) {
                val createdScope = I.d_2.B(composer)
                val scopeHolder = I.B_2(createdScope)
                composer.k0(scopeHolder)
                scopeSlot = scopeHolder
            }
            val coroutineScope = (scopeSlot as I.B_2).h
            var stateSlot = composer.P()
            if (stateSlot === empty) {
                stateSlot = I.d_2.O(null, I.a0_2.m)
                composer.k0(stateSlot)
            }
            val mutableState = stateSlot as I.h0_2<Any?>
            val updatedState = I.d_2.T(extra as (Any?) -> Any?, composer)
            val key = target as q.k_2
            val keyChanged = composer.g(key)
            var disposeSlot = composer.P()
            // A new key rebuilds the p.V0_2 callback around the same mutableState, and that
            // callback is registered against the key through I.d_2.c.
            if (keyChanged || disposeSlot === empty) {
                disposeSlot = p.V0_2(mutableState, 13, key)
                composer.k0(disposeSlot)
            }
            I.d_2.c(key, disposeSlot as (Any?) -> Any?, composer)
            val modifier = U.n_2.b
            // The block is rebuilt when the scope, the key or the updated state changes, and the
            // result joins the modifier, the key and that block through m0.z_2.a.
            val inputsChanged = composer.i(coroutineScope) or composer.g(key) or composer.g(updatedState)
            var blockSlot = composer.P()
            if (inputsChanged || blockSlot === empty) {
                val block = x.r0_2(coroutineScope as g2.d_2, mutableState, target as q.k_2, updatedState, null)
                composer.k0(block)
                blockSlot = block
            }
            val result = m0.z_2.a(modifier, key, blockSlot as (Any?, Any?) -> Any?)
            composer.r(false)
            result
        }
    }
}
