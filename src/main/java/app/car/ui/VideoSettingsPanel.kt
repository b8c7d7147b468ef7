/*
 * Builds the video fallback settings: a hint, a row with width and height fields and a button, a
 * frame-rate selector, then an encoding picker with notes. Each input's handler is a
 * VideoSettingsInputHandler or ResolutionButtonAction bound to one of the four states. Each
 * handler is cached between passes and rebuilt only when its state check reports a change or no
 * handler is stored yet. Width and height edits go through kinds 3 and 4, which filter digits and
 * persist values at or above their floors. The frame rate goes through kind 5.
 */
package app.car.ui

import F.L1_2
import F.Q0_2
import F.R1
import F.S1_2
import F.U0_2
import F.q1_2

import I.f1_2

import app.theme.ThemeColors

/**
 * Each state is read with getValue and cast: width and height to String and fps to Number, while
 * encodingState is handed whole to StateContent.
 */
class VideoSettingsPanel(
    val fpsState: I.h0_2,
    val widthState: I.h0_2,
    val heightState: I.h0_2,
    val encodingState: I.h0_2,
) : (r.v_2, I.n_2, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(panel: r.v_2, composer: I.n_2, flags: Int) {
        // Nothing changed and the composer may skip this group
        if ((flags and 0x11) == 16 && (composer as I.s_2).F()) {
            composer.U()
        } else {
            val impl = composer as I.s_2
            val typography: f1_2 = S1_2.a
            val hintStyle = (impl.l(typography) as R1).l
            val hintColor = ThemeColors.secondaryText(composer)
            // The hint says the head unit's reported resolution takes priority and these values
            // are only a fallback, defaulting to 1920×1080 and applied on the next connection.
            L1_2.b("优先使用车机上报的分辨率，无上报时使用以下兜底值。默认 1920×1080，下次连接生效。", null, hintColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, hintStyle, composer, 6, 0, 65530)
            val modifier = U.n_2.b
            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, 10f))
            val rowModifier = androidx.compose.foundation.layout.c_2.e(modifier, 1.0f)
            val spacing = 12f
            // The 12 passed here also sizes the gaps after the row and after the frame-rate
            // selector.
            val rowPolicy = r.j0_2.b(r.g_2(spacing), U.b_2.r, composer, 54)
            // Row node holding the width field, the height field and the button
            val hash = impl.P
            val localMap = impl.n()
            val materialized = U.a_2.d(composer, rowModifier)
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
            val rowScope = r.m0_2.a
            val empty = I.m_2.a

            val widthText = widthState.getValue() as String
            val widthKeyboard = x.V_2(3, 123)
            val widthModifier = rowScope.b(modifier, true)
            impl.a0(898215264)
            val widthChanged = impl.g(widthState)
            var onWidthChange = impl.P()
            if (widthChanged || onWidthChange == empty) {
                // Kind 3 keeps at most five digits and saves widths of 320 or more.
                onWidthChange = VideoSettingsInputHandler(widthState, 3)
                impl.k0(onWidthChange)
            }
            impl.r(false)
            Q0_2.a(widthText, onWidthChange as (String) -> Unit, widthModifier, false, false, null, VideoSettingsSlots.widthLabel, null, null, null, null, null, null, false, null, widthKeyboard, null, true, 0, 0, null, null, null, composer, 1572864, 12779520, 0, 8224696)

            val heightText = heightState.getValue() as String
            val heightKeyboard = x.V_2(3, 123)
            val heightModifier = rowScope.b(modifier, true)
            impl.a0(898234531)
            val heightChanged = impl.g(heightState)
            var onHeightChange = impl.P()
            if (heightChanged || onHeightChange == empty) {
                onHeightChange = VideoSettingsInputHandler(heightState, 4)
                impl.k0(onHeightChange)
            }
            impl.r(false)
            Q0_2.a(heightText, onHeightChange as (String) -> Unit, heightModifier, false, false, null, VideoSettingsSlots.heightLabel, null, null, null, null, null, null, false, null, heightKeyboard, null, true, 0, 0, null, null, null, composer, 1572864, 12779520, 0, 8224696)

            impl.a0(898252351)
            // Uses or rather than ||, so g runs for both states on every pass instead of stopping
            // at the first true result.
            val sizeChanged = impl.g(widthState) or impl.g(heightState)
            var onButtonClick = impl.P()
            if (sizeChanged || onButtonClick == empty) {
                // The button action captures both states, so it is rebuilt when either one
                // changes.
                onButtonClick = ResolutionButtonAction(widthState, heightState, 0)
                impl.k0(onButtonClick)
            }
            impl.r(false)
            val horizontal = 8f
            val vertical = 0f
            U0_2.f(onButtonClick as () -> Unit, null, false, null, null, null, null, r.f0_2(horizontal, vertical, horizontal, vertical), null, VideoSettingsSlots.resolutionButtonContent, composer, 817889280, 382)
            // Ends the row opened earlier, so the frame-rate selector and the encoding section
            // come after it.
            impl.r(true)

            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, spacing))
            // The value is read as Number and converted, so any numeric type stored in fpsState is
            // accepted; kind 5 saves it clamped to 20–60.
            val fps = (fpsState.getValue() as Number).toInt()
            impl.a0(392493957)
            val fpsChanged = impl.g(fpsState)
            var onFpsChange = impl.P()
            if (fpsChanged || onFpsChange == empty) {
                onFpsChange = VideoSettingsInputHandler(fpsState, 5)
                impl.k0(onFpsChange)
            }
            impl.r(false)
            VideoSettingsControls.fpsSelector(fps, onFpsChange as (Int) -> Unit, composer, 0)
            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, spacing))

            val encodingStyle = (impl.l(typography) as R1).l
            L1_2.b("视频编码（下次连接生效）", null, ThemeColors.secondaryText(composer), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, encodingStyle, composer, 6, 0, 65530)
            // The content for this call comes from StateContent with encodingState and code 3,
            // grouped under a fixed key.
            q1_2.b(androidx.compose.foundation.layout.c_2.e(modifier, 1.0f), 0.0f, Q.f_2.b(-1682795807, StateContent(encodingState, 3), composer), composer, 390)
            val noteStyle = (impl.l(typography) as R1).l
            // The note says HEVC needs support on both ends and falls back to H.264 when it is
            // unavailable.
            L1_2.b("HEVC 需要车机和手机支持；CarWith 可硬件转码并铺满车机主屏，不可用时回退 H.264。", null, ThemeColors.secondaryText(composer), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, noteStyle, composer, 6, 0, 65530)
        }
    }
}
