/*
 * Draws one status row for the current Shizuku phase, then a phase-specific explanation and a
 * single action button below it. The row holds a dot filled with contentColor, a title picked from
 * status, and the caller's message in that same color. The row node is opened and closed by hand
 * around its children, so the calls that start it must be matched before the text and button that
 * follow. The install and open buttons wrap context in ContextAction with codes 15 and 16. The
 * request and recheck buttons wrap callback in StateAction with codes 4 and 5, and each handler is
 * cached between passes.
 */
package app.car.ui

import F.L1_2
import F.R1
import F.S1_2

import I.f1_2

import android.content.Context

import androidx.compose.foundation.layout.LayoutWeightElement

import app.actions.ContextAction
import app.actions.StateAction
import shizuku.shell.ShizukuPhase
import app.theme.ThemeColors
import app.widgets.Buttons

/**
 * Holds the inputs for one pass: status decides both texts and the button, while message and
 * contentColor feed the row's right side and its dot.
 */
class ShizukuStatusPanel(
    val status: ShizukuPhase,
    val context: Context,
    val contentColor: Long,
    val message: String,
    val callback: I.f0_2,
) : (r.v_2, I.n_2, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(panel: r.v_2, composer: I.n_2, flags: Int) {
        // Nothing changed and the composer may skip this group
        if ((flags and 0x11) == 16 && (composer as I.s_2).F()) {
            composer.U()
        } else {
            val centerVertically = U.b_2.r
            val modifier = U.n_2.b
            val rowPolicy = r.j0_2.b(r.j_2.a, centerVertically, composer, 48)
            // Row node with the status dot, the title and the message
            val impl = composer as I.s_2
            val hash = impl.P
            val localMap = impl.n()
            val materialized = U.a_2.d(composer, modifier)
            val factory = s0.j_2.b
            if (impl.a !is I.e_2) {
                I.d_2.K()
                throw NullPointerException()
            }
            impl.e0()
            if (impl.O) {
                impl.m(factory)
            } else {
                impl.n0()
            }
            I.d_2.X(composer, s0.j_2.f, rowPolicy)
            I.d_2.X(composer, s0.j_2.e, localMap)
            val setHash = s0.j_2.g
            if (impl.O || impl.P() != hash) {
                A.k_2.q(hash, impl, hash, setHash)
            }
            I.d_2.X(composer, s0.j_2.d, materialized)
            val dotModifier = M0.f_2.q(androidx.compose.foundation.layout.c_2.k(modifier, 8f), w.e_2.a(4f))
            // The dot and the message both use contentColor, so one color value tints both.
            r.n_2.a(androidx.compose.foundation.a_2.b(dotModifier, contentColor, b0.J_2.a), composer, 0)
            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.o(10f))
            // This when has no else, so each of the four phases needs a title here, and a new
            // phase would not compile until one is added.
            val title: String = when (status) {
                ShizukuPhase.NOT_INSTALLED -> "未检测到 Shizuku"
                ShizukuPhase.NOT_RUNNING -> "Shizuku 已安装但服务未启动"
                ShizukuPhase.RUNNING -> "Shizuku 服务在运行"
                ShizukuPhase.AUTHORIZED -> "Shizuku 已授权"
            }
            val typography: f1_2 = S1_2.a
            val titleStyle = (impl.l(typography) as R1).k
            val titleColor = ThemeColors.primaryText(composer)
            require(1.0f > 0.0) { "invalid weight 1.0; must be greater than zero" }
            // Weight 1.0 with fill true gives the title all the width left after the dot, the 10
            // spacer and the message, which pushes the message to the row's end.
            L1_2.b(title, LayoutWeightElement(1.0f.coerceAtMost(Float.MAX_VALUE), true), titleColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleStyle, composer, 0, 0, 65528)
            val messageStyle = (impl.l(typography) as R1).o
            L1_2.b(message, null, contentColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, messageStyle, composer, 0, 0, 65530)
            // Ends the row begun before the dot, so the spacer, body text and button that follow
            // are emitted outside it.
            impl.r(true)

            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, 6f))
            val body: String = when (status) {
                ShizukuPhase.NOT_INSTALLED -> "自绘车机 UI 必须先安装 Shizuku，再启动服务并授权 AlleTro。点击安装可前往 GitHub 最新发布页。"
                ShizukuPhase.NOT_RUNNING -> "需要先打开 Shizuku 并启动服务（无线调试配对，或 root 启动）。"
                ShizukuPhase.RUNNING -> "点下方按钮会弹出 Shizuku 的授权框；若没弹，请先在 Shizuku 里确认服务已启动。"
                ShizukuPhase.AUTHORIZED -> "自绘 UI 所需授权已完成；CarWith 无需此项。"
            }
            val bodyStyle = (impl.l(typography) as R1).l
            L1_2.b(body, null, ThemeColors.secondaryText(composer), 0L, null, null, null, 0L, null, null, 0L, 2, false, 3, 0, null, bodyStyle, composer, 0, 3120, 55290)
            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, 12f))

            val empty = I.m_2.a
            // Each branch opens two groups with its own keys and closes both with r(false), so
            // each phase keeps its own cached handler and a phase change never reuses another
            // phase's action.
            when (status) {
                ShizukuPhase.NOT_INSTALLED -> {
                    impl.a0(-1483296075)
                    impl.a0(-1483293519)
                    val contextChanged = impl.i(context)
                    var onInstall = impl.P()
                    // The handler is rebuilt only when the context check reports a change or
                    // nothing was stored yet; otherwise the ContextAction stored on an earlier
                    // pass is reused.
                    if (contextChanged || onInstall == empty) {
                        onInstall = ContextAction(context, 15)
                        impl.k0(onInstall)
                    }
                    impl.r(false)
                    Buttons.actionButton("安装 Shizuku", onInstall as () -> Unit, androidx.compose.foundation.layout.c_2.e(modifier, 1.0f), false, true, 0L, 0L, 0L, null, 0.0f, composer, 24966, 1000)
                    impl.r(false)
                }
                ShizukuPhase.NOT_RUNNING -> {
                    impl.a0(-1483286902)
                    impl.a0(-1483284160)
                    val contextChanged = impl.i(context)
                    var onOpen = impl.P()
                    if (contextChanged || onOpen == empty) {
                        onOpen = ContextAction(context, 16)
                        impl.k0(onOpen)
                    }
                    impl.r(false)
                    Buttons.actionButton("打开 Shizuku 并启动服务", onOpen as () -> Unit, androidx.compose.foundation.layout.c_2.e(modifier, 1.0f), false, true, 0L, 0L, 0L, null, 0.0f, composer, 24966, 1000)
                    impl.r(false)
                }
                ShizukuPhase.RUNNING -> {
                    impl.a0(-1483273032)
                    impl.a0(-1483270662)
                    // There is no check on callback here, so the StateAction is built once, while
                    // the slot is still empty, and is reused on later passes.
                    var onRequest = impl.P()
                    if (onRequest == empty) {
                        onRequest = StateAction(callback, 4)
                        impl.k0(onRequest)
                    }
                    impl.r(false)
                    Buttons.actionButton("请求授权", onRequest as () -> Unit, androidx.compose.foundation.layout.c_2.e(modifier, 1.0f), false, true, 0L, 0L, 0L, null, 0.0f, composer, 25014, 1000)
                    impl.r(false)
                }
                ShizukuPhase.AUTHORIZED -> {
                    impl.a0(-1483257062)
                    impl.a0(-1483254693)
                    var onRecheck = impl.P()
                    if (onRecheck == empty) {
                        onRecheck = StateAction(callback, 5)
                        impl.k0(onRecheck)
                    }
                    impl.r(false)
                    // Unlike the other three buttons, this one passes false as its fifth argument.
                    Buttons.actionButton("重新检查", onRecheck as () -> Unit, androidx.compose.foundation.layout.c_2.e(modifier, 1.0f), false, false, 0L, 0L, 0L, null, 0.0f, composer, 25014, 1000)
                    impl.r(false)
                }
            }
        }
    }
}
