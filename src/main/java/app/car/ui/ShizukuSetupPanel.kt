/*
 * Builds the picture-source panel as a composable content lambda: a self-drawn car UI section
 * gated on Shizuku, then a CarWith section gated on system availability. An active session shows a
 * warning at the top and disables the selection buttons. When Shizuku is not granted, the phase
 * ordinal picks both the guidance text and the action button. Each click callback sits in the
 * composer's remembered slot and is rebuilt only when the values it captures change, so
 * recompositions reuse one instance.
 */
package app.car.ui

import CarUiSettings
import actions.ContextAction
import android.content.Context
import androidx.compose.foundation.layout.c_2
import app.bluetooth.CarComponents
import callbacks.ActionCallback
import callbacks.ContentLambda
import graphics.Colors
import io.github.alletro.session.DeviceSession
import layout.ConfigHolder
import layout.SpacerBlock
import material.DividerBlock
import material.TextBlock
import material.TypeScale
import material.TypeScaleLocal
import runtime.Slots
import runtime.UiComposer
import runtime.UiComposerImpl
import shizuku.shell.ShizukuPhase
import theme.AppColors
import ui.EmptyModifier

class ShizukuSetupPanel(
    @JvmField val sessionActive: Boolean,
    @JvmField val shizukuReady: Boolean,
    @JvmField val setupStatus: DeviceSession,
    @JvmField val selectedMode: String,
    @JvmField val context: Context,
    @JvmField val onAction: ActionCallback,
    @JvmField val shizukuPhase: ShizukuPhase,
) : ContentLambda {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val panelScope = p1 as ConfigHolder
        val `$composer` = p2 as UiComposer
        val `$changed` = (p3 as Number).toInt()
        // Masking with 0x11 gives 16 when the parameter is unchanged; the whole panel then skips
        // if the composer allows it.
        if ((`$changed` and 0x11) == 16 && (`$composer` as UiComposerImpl).canSkip()) {
            (`$composer` as UiComposerImpl).skipToGroupEnd()
        } else {
            val composer = `$composer` as UiComposerImpl
            // The warning has its own replace group, so toggling sessionActive adds or removes
            // only that text without shifting the slots of later calls.
            composer.startReplaceGroup(-1960126865)
            if (sessionActive) {
                TextBlock.show(
                    "请先断开当前会话，再切换画面来源",
                    null, AppColors.warning(composer), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    (composer.consume(TypeScaleLocal.current) as TypeScale).bodyStyle, composer, 6, 0, 65530
                )
            }
            composer.endGroup(false)
            val headingColor = AppColors.primaryText(composer)
            TextBlock.show(
                "自绘车机 UI", null, headingColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, (composer.consume(TypeScaleLocal.current) as TypeScale).titleStyle, composer, 6, 0, 65530
            )
            // The description follows the shizukuReady field, while the branch below is chosen by
            // setupStatus.shizukuGranted.
            val description = if (shizukuReady) {
                "地图与音乐界面，需要 Shizuku 已启动并授权。"
            } else {
                "地图、音乐卡片与 Dock。必须先完成 Shizuku 安装、启动和授权。"
            }
            TextBlock.show(
                description, null, AppColors.secondaryText(composer), 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, (composer.consume(TypeScaleLocal.current) as TypeScale).bodyStyle, composer, 0, 0,
                65530
            )
            SpacerBlock.show(composer, c_2.g(EmptyModifier.instance, 8f))
            // With Shizuku granted, a single selection button is shown; otherwise phase-driven
            // guidance and an action button take its place.
            if (setupStatus.shizukuGranted) {
                composer.startReplaceGroup(-633855547)
                // The "car_ui" mode string drives both label and highlight, e.g. selectedMode
                // "car_ui" yields the 已选择 label on a highlighted button.
                val label = if (selectedMode == "car_ui") "已选择自绘车机 UI" else "选择自绘车机 UI"
                // The button is disabled during an active session, which matches the warning shown
                // at the top.
                val enabled = !sessionActive
                val modifier = c_2.e(EmptyModifier.instance, 1.0f)
                val highlighted = selectedMode == "car_ui"
                composer.startReplaceGroup(-1960106068)
                val argsChanged = composer.changedBoolean(sessionActive) or composer.changedInstance(context) or
                    composer.changed(onAction)
                var onClick = composer.rememberedValue()
                // The ModeSelectAction with kind 0 is recreated only when sessionActive, context
                // or onAction changed or the slot is empty; otherwise the remembered instance is
                // reused.
                if (argsChanged || onClick === Slots.empty) {
                    onClick = ModeSelectAction(sessionActive, context, onAction, 0)
                    composer.updateRememberedValue(onClick)
                }
                composer.endGroup(false)
                CarComponents.button(
                    label, onClick as ActionCallback, modifier, enabled, highlighted, 0L, 0L, 0L, null, 0.0f,
                    composer, 384, 992
                )
                composer.endGroup(false)
            } else {
                composer.startReplaceGroup(-633547252)
                // The step text is chosen by the phase ordinal, 0 to 3; any other ordinal throws
                // NoWhenBranchMatchedException.
                val stepText = when (shizukuPhase.ordinal) {
                    0 -> "第 1 步：下载并安装 Shizuku；第 2 步：启动服务；第 3 步：授权 AlleTro。"
                    1 -> "已安装：请在 Shizuku 内通过无线调试或 root 启动服务，再返回申请授权。"
                    2 -> "服务已启动：请申请授权，在 Shizuku 弹窗中允许 AlleTro。"
                    3 -> "授权已完成，正在更新状态。"
                    else -> throw NoWhenBranchMatchedException()
                }
                TextBlock.show(
                    stepText, null, AppColors.warning(composer), 0L, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, (composer.consume(TypeScaleLocal.current) as TypeScale).bodyStyle, composer, 0, 0,
                    65530
                )
                SpacerBlock.show(composer, c_2.g(EmptyModifier.instance, 8f))
                // The label uses the same ordinal mapping, so text and button describe one phase,
                // e.g. ordinal 2 pairs the grant instruction with the 申请 Shizuku 授权 button.
                val buttonLabel = when (shizukuPhase.ordinal) {
                    0 -> "前往 GitHub 下载 Shizuku 最新版"
                    1 -> "打开 Shizuku，启动服务"
                    2 -> "申请 Shizuku 授权"
                    3 -> "重新检查授权"
                    else -> throw NoWhenBranchMatchedException()
                }
                composer.startReplaceGroup(-1960073381)
                val argsChanged = composer.changedInstance(context) or composer.changed(onAction)
                var onClick = composer.rememberedValue()
                if (argsChanged || onClick === Slots.empty) {
                    // ContextAction with code 5 does not capture sessionActive, so it is keyed
                    // only on context and onAction; the enabled argument below handles the session
                    // instead.
                    onClick = ContextAction(context, 5, onAction)
                    composer.updateRememberedValue(onClick)
                }
                composer.endGroup(false)
                CarComponents.button(
                    buttonLabel, onClick as ActionCallback, c_2.e(EmptyModifier.instance, 1.0f), !sessionActive,
                    false, 0L, 0L, 0L, null, 0.0f, composer, 384, 1008
                )
                composer.endGroup(false)
            }
            SpacerBlock.show(composer, c_2.g(EmptyModifier.instance, 16f))
            // The divider uses the outline colour at half alpha, with 16 of spacing on each side.
            DividerBlock.show(0.0f, 0, Colors.withAlpha(0.5f, AppColors.outline(composer)), composer, null)
            SpacerBlock.show(composer, c_2.g(EmptyModifier.instance, 16f))
            TextBlock.show(
                "CarWith 模式", null, AppColors.primaryText(composer), 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, (composer.consume(TypeScaleLocal.current) as TypeScale).titleStyle, composer, 6, 0,
                65530
            )
            val carWithAvailable = setupStatus.carWithAvailable
            val carWithText = if (carWithAvailable) {
                "已检测到系统 CarWith，无需 Shizuku。画面尺寸请在 CarWith 中设置。"
            } else {
                "未检测到可用的系统 CarWith（com.miui.carlink），当前设备无法选择此模式。"
            }
            val carWithColor: Long
            // Availability picks the colour inside separate replace groups: secondary text when
            // CarWith is present, warning when it is not.
            if (carWithAvailable) {
                composer.startReplaceGroup(-1960038657)
                carWithColor = AppColors.secondaryText(composer)
            } else {
                composer.startReplaceGroup(-1960038050)
                carWithColor = AppColors.warning(composer)
            }
            composer.endGroup(false)
            TextBlock.show(
                carWithText, null, carWithColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                (composer.consume(TypeScaleLocal.current) as TypeScale).bodyStyle, composer, 0, 0, 65530
            )
            SpacerBlock.show(composer, c_2.g(EmptyModifier.instance, 8f))
            val carWithLabel = if (selectedMode == "carwith") "已选择 CarWith" else "选择 CarWith"
            // CarWith is selectable only with no active session and the system component present,
            // e.g. available but in a session gives a disabled button.
            val carWithEnabled = !sessionActive && carWithAvailable
            val carWithModifier = c_2.e(EmptyModifier.instance, 1.0f)
            val carWithHighlighted = selectedMode == "carwith"
            composer.startReplaceGroup(-1960030771)
            val argsChanged = composer.changedBoolean(sessionActive) or composer.changedInstance(context) or
                composer.changed(onAction)
            var onCarWithClick = composer.rememberedValue()
            if (argsChanged || onCarWithClick === Slots.empty) {
                // This follows the same remembering rule as the car UI button, but
                // ModeSelectAction is built with kind 1.
                onCarWithClick = ModeSelectAction(sessionActive, context, onAction, 1)
                composer.updateRememberedValue(onCarWithClick)
            }
            composer.endGroup(false)
            CarComponents.button(
                carWithLabel, onCarWithClick as ActionCallback, carWithModifier, carWithEnabled, carWithHighlighted,
                0L, 0L, 0L, null, 0.0f, composer, 384, 992
            )
            // The connection settings sit in a replace group, so showing or hiding them with
            // availability does not disturb the slots of later content.
            composer.startReplaceGroup(-1960025143)
            if (carWithAvailable) {
                CarUiSettings.ConnectionSettings(composer, 0)
            }
            composer.endGroup(false)
            // The hint about automatic re-checking appears only while Shizuku is not ready.
            if (!shizukuReady) {
                SpacerBlock.show(composer, c_2.g(EmptyModifier.instance, 8f))
                TextBlock.show(
                    "从安装或授权页面返回后会自动重新检查。",
                    null, AppColors.secondaryText(composer), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, (composer.consume(TypeScaleLocal.current) as TypeScale).captionStyle, composer, 6, 0, 65530
                )
            }
        }
        return Unit
    }
}
