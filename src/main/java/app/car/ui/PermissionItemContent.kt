/*
 * Renders one of two Compose contents depending on which constructor built the object: a scrim
 * overlay holding a glass panel, or a device row with a name, badges and an address. Both branches
 * emit each layout node the same way. They check the applier type, call e0, then call either
 * m(nodeFactory) or n0. They set measure policy, local map, hash and modifier through I.d_2.X and
 * finish with r(true). The kind field decides the branch, and so decides how the untyped fields
 * are cast.
 */
package app.car.ui

import F.L1_2
import F.R1
import F.S1_2
import I.f1_2
import I.n_2
import S1.a_2
import S1.c_2
import androidx.compose.foundation.layout.FillElement
import components.Glass
import theme.AppColors
import theme.AppTheme

class PermissionItemContent : S1.e_2 {
    /**
     * Set only by the constructors, and invoke's casts depend on it. For kind 1, onClick holds a
     * String, so casting it to a_2 would throw ClassCastException.
     */
    val kind: Int // 0: overlay panel content, 1: device row
    val onClick: Any?
    val state: Any?
    val title: String
    val granted: Boolean
    val onRequest: Any?
    val permissions: Any?

    constructor(state: I.h0_2, onClick: a_2, onRequest: a_2, permissions: c_2, title: String, granted: Boolean) {
        kind = 0
        this.onClick = onClick
        this.state = state
        this.title = title
        this.granted = granted
        this.onRequest = onRequest
        this.permissions = permissions
    }

    /**
     * Device-row form: selected is kept in onClick, value in onRequest and timestamp in state, and
     * the kind-1 branch reads them back as String, String and Long?.
     */
    constructor(title: String, selected: String, value: String, granted: Boolean, timestamp: Long?, permissionSet: Set<*>) {
        kind = 1
        this.title = title
        this.onClick = selected
        this.onRequest = value
        this.granted = granted
        this.state = timestamp
        this.permissions = permissionSet
    }

    /**
     * Returns F1.o_2.a on every path. When the low two bits of the second argument equal 2 and F()
     * is true, only U() runs and nothing is emitted. For example, 6 and 3 is 2, so it may take
     * that path; 7 and 3 is 3, so it never does.
     */
    override fun invoke(any: Any?, any2: Any?): Any {
        if (kind == 0) {
            val composer = any as n_2
            val flag = (any2 as Number).toInt() and 3
            val oVar = F1.o_2.a
            if (flag == 2) {
                val composerImpl = composer as I.s_2
                if (composerImpl.F()) {
                    composerImpl.U()
                    return oVar
                }
            }
            val companion = U.n_2.b
            val fill: FillElement = androidx.compose.foundation.layout.c_2.c
            val colorsLocal: f1_2 = AppTheme.LocalColors
            val composerImpl = composer as I.s_2
            val background = androidx.compose.foundation.a_2.b(fill, (composerImpl.l(colorsLocal) as AppColors).scrim, b0.J_2.a)
            composerImpl.a0(-873355035)
            val dismiss = onClick as a_2
            val changed = composerImpl.g(dismiss)
            var tapBlock: Any? = composerImpl.P()
            val empty: I.a0_2 = I.m_2.a
            // A new OutsideTapGesture is built and stored with k0 only when g reports that the
            // dismiss callback changed or P() returned I.m_2.a; otherwise the handler from P() is
            // used.
            if (changed || tapBlock === empty) {
                tapBlock = OutsideTapGesture(dismiss, null)
                composerImpl.k0(tapBlock)
            }
            val tapHandler = tapBlock as S1.e_2
            composerImpl.r(false)
            // The tap handler is attached to the full-size scrim, so taps around the panel reach
            // the dismiss callback.
            val tappable = m0.z_2.a(background, oVar, tapHandler)
            val size = 20f
            val panelArea = U.a_2.b(androidx.compose.foundation.layout.b_2.i(tappable, size), layout.M_2(3, 3))
            val measurePolicy = r.n_2.e(U.b_2.l, false)
            val keyHash = composerImpl.P
            val localMap = composerImpl.n()
            val materialized = U.a_2.d(composerImpl, panelArea)
            val nodeFactory = s0.j_2.b
            // Only an applier of type I.e_2 is accepted; any other one ends in I.d_2.K() and a
            // thrown NullPointerException.
            if (composerImpl.a !is I.e_2) {
                I.d_2.K()
                throw NullPointerException()
            }
            composerImpl.e0()
            if (composerImpl.O) {
                composerImpl.m(nodeFactory)
            } else {
                composerImpl.n0()
            }
            I.d_2.X(composerImpl, s0.j_2.f, measurePolicy)
            I.d_2.X(composerImpl, s0.j_2.e, localMap)
            val setHash = s0.j_2.g
            // A.k_2.q runs only when O is true or when P() differs from the hash read before the
            // node began.
            if (composerImpl.O || composerImpl.P() != keyHash) {
                A.k_2.q(keyHash, composerImpl, keyHash, setHash)
            }
            I.d_2.X(composerImpl, s0.j_2.d, materialized)
            val fillWidth = androidx.compose.foundation.layout.c_2.e(companion, 1.0f)
            composerImpl.a0(-884715144)
            var consumeBlock: Any? = composerImpl.P()
            // Unlike the tap handler, GestureBlock(2, null) has no change check and is built only
            // when P() returns I.m_2.a.
            if (consumeBlock === empty) {
                consumeBlock = GestureBlock(2, null)
                composerImpl.k0(consumeBlock)
            }
            val consumeHandler = consumeBlock as S1.e_2
            composerImpl.r(false)
            // taps inside the panel are consumed so they don't reach the dismissing background
            val panelModifier = m0.z_2.a(fillWidth, oVar, consumeHandler)
            val padding = r.f0_2(size, size, size, size)
            // DialogPanelContent takes onRequest before onClick, the reverse of this class's
            // constructor order, so swapping them here would swap the two callbacks.
            Glass.GlassPanel(
                panelModifier, 0.0f, false, 0L, padding,
                Q.f_2.b(
                    1397887263,
                    DialogPanelContent(state as I.h0_2, onRequest as a_2, onClick as a_2, permissions as c_2, title, granted),
                    composerImpl
                ),
                composerImpl, 221184, 14
            )
            // Pairs with the e0 node start above; each a0 before it has its own r(false).
            composerImpl.r(true)
            return oVar
        } else {
            val composer = any as n_2
            if (((any2 as Number).toInt() and 3) == 2 && (composer as I.s_2).F()) {
                (composer as I.s_2).U()
            } else {
                val companion = U.n_2.b
                val column = r.s_2.a(r.j_2.c, U.b_2.t, composer, 0)
                val composerImpl = composer as I.s_2
                val columnHash = composerImpl.P
                val columnLocalMap = composerImpl.n()
                val columnModifier = U.a_2.d(composer, companion)
                val nodeFactory = s0.j_2.b
                val validApplier = composerImpl.a is I.e_2
                if (!validApplier) {
                    I.d_2.K()
                    throw NullPointerException()
                }
                composerImpl.e0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.n0()
                }
                val setMeasurePolicy = s0.j_2.f
                I.d_2.X(composer, setMeasurePolicy, column)
                val setLocalMap = s0.j_2.e
                I.d_2.X(composer, setLocalMap, columnLocalMap)
                val setHash = s0.j_2.g
                if (composerImpl.O || composerImpl.P() != columnHash) {
                    A.k_2.q(columnHash, composerImpl, columnHash, setHash)
                }
                val setModifier = s0.j_2.d
                I.d_2.X(composer, setModifier, columnModifier)
                val typographyLocal: f1_2 = S1_2.a
                val nameStyle = (composerImpl.l(typographyLocal) as R1).k
                val address = title
                val nameColor: Long
                // Uses the accent color when a2.s_2.f0(title, selected) is true and onSurface
                // otherwise. Each color choice opens its own a0, and the single r(false) below
                // closes it.
                if (a2.s_2.f0(address, onClick as String)) {
                    composerImpl.a0(33680293)
                    nameColor = AppTheme.accent(composer)
                } else {
                    composerImpl.a0(33680868)
                    nameColor = AppTheme.onSurface(composer)
                }
                composerImpl.r(false)
                // The first line shows the value string; the title appears later as the address
                // line.
                L1_2.b(onRequest as String, null, nameColor, 0L, null, null, null, 0L, null, null, 0L, 2, false, 1, 0,
                    null, nameStyle, composer, 0, 3120, 55290)
                val centerVertically = U.b_2.r
                val row = r.j0_2.b(r.j_2.a, centerVertically, composer, 48)
                val rowHash = composerImpl.P
                val rowLocalMap = composerImpl.n()
                val rowModifier = U.a_2.d(composer, companion)
                if (!validApplier) {
                    I.d_2.K()
                    throw NullPointerException()
                }
                composerImpl.e0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.n0()
                }
                I.d_2.X(composer, setMeasurePolicy, row)
                I.d_2.X(composer, setLocalMap, rowLocalMap)
                if (composerImpl.O || composerImpl.P() != rowHash) {
                    A.k_2.q(rowHash, composerImpl, rowHash, setHash)
                }
                I.d_2.X(composer, setModifier, rowModifier)
                composerImpl.a0(-726012879)
                val paired = granted
                // Example: granted with a null timestamp shows only the paired label. With a
                // timestamp, the label is followed by a dot and DeviceItems.formatTime of that
                // timestamp.
                if (paired) {
                    val pairedAt = state as Long?
                    DeviceItems.Badge(
                        if (pairedAt != null) "已配对 · ${DeviceItems.formatTime(pairedAt)}" else "已配对",
                        composer, 0
                    )
                }
                composerImpl.r(false)
                composerImpl.a0(-726005430)
                // Elements are cast to String, so a non-String entry throws ClassCastException.
                val enhanced = permissions as Set<*>
                if (enhanced.any { a2.s_2.f0(it as String, address) }) {
                    composerImpl.a0(-726002261)
                    // The 6-unit spacer only separates the two badges, so it is added only when
                    // the paired badge came first.
                    if (paired) {
                        r.c_2.b(composer, androidx.compose.foundation.layout.c_2.o(6f))
                    }
                    composerImpl.r(false)
                    DeviceItems.Badge("增强发现", composer, 6)
                }
                composerImpl.r(false)
                // The first r(true) closes the badge row; the second one, after the address,
                // closes the column.
                composerImpl.r(true)
                val addressStyle = (composerImpl.l(S1_2.a) as R1).o
                L1_2.b(address, null, AppTheme.secondaryText(composer), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    addressStyle, composer, 0, 0, 65530)
                composerImpl.r(true)
            }
            return F1.o_2.a
        }
    }
}
