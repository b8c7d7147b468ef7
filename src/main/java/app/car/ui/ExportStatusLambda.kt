/*
 * Shows an export result line. The else case wraps case 0 in GlassPanelKt.GlassPanel with 14f and
 * 10f padding. Case 0 lays out a clickable row with a fixed prefix followed by the label. The
 * click handler is an ExportClickAction over state, label and onClick, rebuilt only when the i or
 * g checks report true or the slot held I.m_2.a. Between e0() and r(true), the alignment, d and
 * modifier values are written through I.d_2.X before both texts are emitted.
 */
package app.car.ui

import androidx.compose.foundation.layout.LayoutWeightElement
import app.car.components.GlassPanelKt
import app.car.theme.AppColors
import app.car.theme.DefaultTextStyle

class ExportStatusLambda(
    val state: t0.h0_2,
    val label: String?,
    val onClick: S1.a_2,
    val caseId: Int,
) : S1.f_2 {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        when (caseId) {
            0 -> {
                p1 as r.v_2
                val composer = p2 as I.n_2
                val changes = (p3 as Number).toInt()
                // This returns early only when the masked value equals 16 and F() is true.
                if ((changes and 17) == 16) {
                    val s = composer as I.s_2
                    if (s.F()) {
                        s.U()
                        return Unit
                    }
                }
                var modifier = androidx.compose.foundation.layout.c_2.e(U.n_2.b, 1f)
                val composer1 = composer as I.s_2
                composer1.a0(1055575107)
                val changed1 = composer1.i(state)
                val changed2 = composer1.g(label)
                val changed3 = composer1.g(onClick)
                var v = composer1.P()
                // All three of state, label and onClick feed the rebuild test, so a change in any
                // of them produces a new ExportClickAction.
                if (changed1 or changed2 or changed3 || v === I.m_2.a) {
                    v = ExportClickAction(
                        state, label,
                        onClick,
                    )
                    composer1.k0(v)
                }
                composer1.r(false)
                val onClickFn = v as S1.a_2
                val clickedModifier = androidx.compose.foundation.a_2.f(
                    7, onClickFn, modifier, null, false
                )
                val alignment = r.j0_2.b(r.j_2.a, U.b_2.r, composer1, 48)
                val op1 = composer1.P
                val d = composer1.n()
                val modified = U.a_2.d(composer1, clickedModifier)
                val painterState = s0.j_2.b
                // If composer1.a is not an I.e_2, I.d_2.K() is called and a NullPointerException
                // is thrown, so the row is never laid out.
                if (composer1.a !is I.e_2) {
                    I.d_2.K()
                    throw NullPointerException()
                }
                composer1.e0()
                // When O is true, painterState goes through m; otherwise n0() is called.
                if (composer1.O) {
                    composer1.m(painterState)
                } else {
                    composer1.n0()
                }
                I.d_2.X(composer1, s0.j_2.f, alignment)
                I.d_2.X(composer1, s0.j_2.e, d)
                val op2 = s0.j_2.g
                // A.k_2.q is called with op1 only when O is true or P() differs from op1.
                if (composer1.O || composer1.P() != op1) {
                    A.k_2.q(op1, composer1, op1, op2)
                }
                I.d_2.X(composer1, s0.j_2.d, modified)
                val finalModifier = (composer1.l(F.S1_2.a) as F.R1).l
                val composerImpl = composer1
                // This fixed prefix uses the secondary text color, and the label that follows uses
                // the primary color.
                F.L1_2.b(
                    "已导出 ", null, AppColors.secondaryText(composer1), 0L, null, null, null, 0L,
                    null, null, 0L, 0, false, 0, 0, null, finalModifier, composerImpl, 6, 0, 65530
                )
                // A null label shows as empty text, while the prefix still appears.
                val stringValue = label ?: ""
                val display = DefaultTextStyle.body
                val color = AppColors.primaryText(composer1)
                // This check always passes because 1.0F is a constant above zero. The weight
                // element built next has fill set to true.
                require(1.0F > 0.0) { "invalid weight 1.0; must be greater than zero" }
                val listModifier = LayoutWeightElement(
                    M0.e_2.s(1f, Float.MAX_VALUE), true
                )
                // The label takes the weight modifier, so it fills the row width left after the
                // prefix.
                F.L1_2.b(
                    stringValue, listModifier, color, 0L, null, null,
                    null, 0L, null, null, 0L, 2, false, 1, 0, null, display, composerImpl, 0, 1575984, 55288
                )
                composer1.r(true)
                return Unit
            }
            else -> {
                p1 as l.i_2
                val composer = p2 as I.n_2
                val padding = 14f
                val vertical = 10f
                // The panel content is this class with caseId 0, built over the same state, label
                // and onClick.
                GlassPanelKt.GlassPanel(
                    null, 0.0F, false, 0L,
                    r.f0_2(padding, vertical, padding, vertical),
                    Q.f_2.b(
                        -960644107,
                        ExportStatusLambda(
                            state, label,
                            onClick, 0,
                        ),
                        composer,
                    ), composer, 221184, 15
                )
                return Unit
            }
        }
    }
}
