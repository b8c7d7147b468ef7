/*
 * Renders the permissions section from top to bottom. First comes a header row with a status
 * column and a recheck button. Then comes an optional button for granting missing permissions, a
 * divider, five settings rows that open system pages, and a footnote. Texts and colors follow
 * allGranted, the size and contents of requiredPermissions, and the values read from
 * permissionState and MusicBridge on each call. Every click handler is an action object handled
 * through P() and k0: it is built when P() yields I.m_2.a, or when i reports a change in a
 * captured input, and otherwise the stored one is used.
 */
package app.car.ui

import F.L1_2
import F.R1
import F.S1_2
import F.U0_2
import I.f1_2
import I.n_2
import actions.ContextAction
import actions.IntStateAction
import actions.ListLauncherAction
import android.content.Context
import androidx.compose.foundation.layout.LayoutWeightElement
import common.SettingsUi
import components.Glass
import io.github.alletro.carui.MusicBridge
import permissions.SystemSettingsState
import theme.AppTheme

/**
 * requiredPermissions drives the count and the listed names, while settingsItems is what the grant
 * button passes to ListLauncherAction; the two lists are separate and need not match.
 */
class PermissionScreenContent(
    val allGranted: Boolean,
    val settingsItems: List<*>,
    val onGrantRequest: c.i_2,
    val permissionState: SystemSettingsState,
    val context: Context,
    requiredPermissions: H1.c_2,
    val grantState: I.f0_2
) : S1.f_2 {
    val requiredPermissions: List<*> = requiredPermissions

    override fun invoke(any: Any?, any2: Any?, any3: Any?): Any {
        val flag = (any3 as Number).toInt()
        val composer = any2 as n_2
        val composerImpl0 = composer as I.s_2
        // Rendering is skipped only when (flag and 0x11) equals 16 and F() is true; in that case
        // only U() runs at the end. Example: flag 16 gives 16 and may skip, while flag 17 gives 17
        // and always renders.
        if ((flag and 0x11) != 16 || !composerImpl0.F()) {
            val centerVertically = U.b_2.r
            val companion = U.n_2.b
            val row = r.j0_2.b(r.j_2.a, centerVertically, composer, 48)
            val composerImpl = composer as I.s_2
            val rowHash = composerImpl.P
            val rowLocalMap = composerImpl.n()
            val rowModifier = U.a_2.d(composer, companion)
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
            I.d_2.X(composer, setMeasurePolicy, row)
            val setLocalMap = s0.j_2.e
            I.d_2.X(composer, setLocalMap, rowLocalMap)
            val setHash = s0.j_2.g
            if (composerImpl.O || composerImpl.P() != rowHash) {
                A.k_2.q(rowHash, composerImpl, rowHash, setHash)
            }
            val setModifier = s0.j_2.d
            I.d_2.X(composer, setModifier, rowModifier)
            if (!(1.0f > 0.0f)) {
                throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
            }
            // Weight 1.0 with fill set to true lets the status column take the width left over
            // beside the recheck text that follows it in the row.
            val element = LayoutWeightElement(M0.e_2.s(1.0f, Float.MAX_VALUE), true)
            val column = r.s_2.a(r.j_2.c, U.b_2.t, composer, 0)
            val columnHash = composerImpl.P
            val columnLocalMap = composerImpl.n()
            val columnModifier = U.a_2.d(composer, element)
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
            I.d_2.X(composer, setMeasurePolicy, column)
            I.d_2.X(composer, setLocalMap, columnLocalMap)
            if (composerImpl.O || composerImpl.P() != columnHash) {
                A.k_2.q(columnHash, composerImpl, columnHash, setHash)
            }
            I.d_2.X(composer, setModifier, columnModifier)
            // Example: three missing permissions give "缺 3 项必需权限" in the warning color; with
            // allGranted, the ready text in the success color is shown instead.
            val str = if (allGranted) "必需权限已就绪" else "缺 ${requiredPermissions.size} 项必需权限"
            val typographyLocal: f1_2 = S1_2.a
            val textStyle = (composerImpl.l(typographyLocal) as R1).k
            val statusColor: Long
            if (allGranted) {
                composerImpl.a0(-1198171878)
                statusColor = AppTheme.success(composer)
            } else {
                composerImpl.a0(-1198171395)
                statusColor = AppTheme.warning(composer)
            }
            composerImpl.r(false)
            L1_2.b(str, null, statusColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 0, 0, 65530)
            // When not all permissions are granted, the second line passes requiredPermissions to
            // G1.n_2.f0 with "、" and appends the note that the matching features fail silently.
            val str2 = if (allGranted) "附近设备与通知已授予" else G1.n_2.f0(requiredPermissions, "、", null, null, null, 62) + " 未授予——对应功能会静默失效"
            L1_2.b(str2, null, AppTheme.secondaryText(composer), 0L, null, null, null, 0L, null, null, 0L, 2, false, 3, 0, null,
                (composerImpl.l(typographyLocal) as R1).o, composer, 0, 3120, 55290)
            composerImpl.r(true)
            val buttonStyle = (composerImpl.l(typographyLocal) as R1).n
            val accent = AppTheme.accent(composer)
            val corner = 8f
            val clipped = M0.f_2.q(companion, w.e_2.a(corner))
            composerImpl.a0(-1403966177)
            var recheck: Any? = composerImpl.P()
            val empty: I.a0_2 = I.m_2.a
            // IntStateAction(grantState, 3) has no change check. It is created once, when P()
            // returns I.m_2.a, and the stored object is used after that.
            if (recheck === empty) {
                recheck = IntStateAction(grantState, 3)
                composerImpl.k0(recheck)
            }
            val onRecheck = recheck as S1.a_2
            composerImpl.r(false)
            // The 8-unit rounded clip is applied before the clickable modifier, and b_2.j with 8
            // and 6 is applied on top of the clickable result.
            val clickable = androidx.compose.foundation.a_2.f(7, onRecheck, clipped, null, false)
            val spacing = 6f
            L1_2.b("重新检查", androidx.compose.foundation.layout.b_2.j(clickable, corner, spacing), accent, 0L, null,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, buttonStyle, composer, 6, 0, 65528)
            composerImpl.r(true)
            composerImpl.a0(-1926667860)
            // The spacer and grant button appear only while something is missing. The a0 opened
            // just before this check is closed by the r(false) after it in both cases.
            if (!allGranted) {
                r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(companion, 10f))
                composerImpl.a0(-1926662497)
                val missing = settingsItems
                val launcher = onGrantRequest
                // Using or instead of || calls i on both values every time. The action is rebuilt
                // when either the list or the launcher is reported as changed, or when the slot is
                // empty.
                val changed = composerImpl.i(missing) or composerImpl.i(launcher)
                var request: Any? = composerImpl.P()
                if (changed || request === empty) {
                    request = ListLauncherAction(missing, 7, launcher)
                    composerImpl.k0(request)
                }
                val onRequest = request as S1.a_2
                composerImpl.r(false)
                Glass.GlassButton("补授缺失权限", onRequest,
                    androidx.compose.foundation.layout.c_2.e(companion, 1.0f), false, true, 0L, 0L, 0L, null, 0.0f, composer,
                    24966, 1000)
            }
            composerImpl.r(false)
            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(companion, spacing))
            U0_2.c(0.0f, 0, b0.s_2.c(0.5f, AppTheme.outline(composer)), composer, null)
            val autoStart = permissionState.autoStart
            // autoStart has three states: true shows allowed, false shows forbidden, and null
            // shows the go-to-settings label, since some systems give no answer.
            val sb0 = if (autoStart == true) "已允许" else (if (autoStart == false) "已禁止" else "去设置")
            composerImpl.a0(-1926639963)
            val ctx = context
            // All five rows follow this pattern, each with its own ContextAction code from 10 to
            // 14, rebuilt when i reports that the context changed.
            val autoStartChanged = composerImpl.i(ctx)
            var autoStartAction: Any? = composerImpl.P()
            if (autoStartChanged || autoStartAction === empty) {
                autoStartAction = ContextAction(ctx, 10)
                composerImpl.k0(autoStartAction)
            }
            val onAutoStart = autoStartAction as S1.a_2
            composerImpl.r(false)
            SettingsUi.SettingRow("自启动", sb0, onAutoStart, composer, 6, 0)
            val sb2 = if (permissionState.batteryWhitelisted) "已加入" else "去设置"
            composerImpl.a0(-1926628880)
            val batteryChanged = composerImpl.i(ctx)
            var batteryAction: Any? = composerImpl.P()
            if (batteryChanged || batteryAction === empty) {
                batteryAction = ContextAction(ctx, 11)
                composerImpl.k0(batteryAction)
            }
            val onBattery = batteryAction as S1.a_2
            composerImpl.r(false)
            SettingsUi.SettingRow("电池优化白名单", sb2, onBattery, composer, 6, 0)
            val sb3 = if (permissionState.overlayAllowed) "已允许" else "去设置"
            composerImpl.a0(-1926621662)
            val overlayChanged = composerImpl.i(ctx)
            var overlayAction: Any? = composerImpl.P()
            if (overlayChanged || overlayAction === empty) {
                overlayAction = ContextAction(ctx, 12)
                composerImpl.k0(overlayAction)
            }
            val onOverlay = overlayAction as S1.a_2
            composerImpl.r(false)
            SettingsUi.SettingRow("悬浮窗（后台启动豁免）", sb3, onOverlay, composer, 6, 0)
            // hasAccess is called on every invoke, so the label follows the current access rather
            // than a stored flag.
            val strE = if (MusicBridge.hasAccess(ctx)) "已授予" else "去设置"
            composerImpl.a0(-1926613641)
            val musicChanged = composerImpl.i(ctx)
            var musicAction: Any? = composerImpl.P()
            if (musicChanged || musicAction === empty) {
                musicAction = ContextAction(ctx, 13)
                composerImpl.k0(musicAction)
            }
            val onMusic = musicAction as S1.a_2
            composerImpl.r(false)
            SettingsUi.SettingRow("音乐卡片通知使用权", strE, onMusic, composer, 6, 0)
            composerImpl.a0(-1926607459)
            val systemChanged = composerImpl.i(ctx)
            var systemAction: Any? = composerImpl.P()
            if (systemChanged || systemAction === empty) {
                systemAction = ContextAction(ctx, 14)
                composerImpl.k0(systemAction)
            }
            val onSystem = systemAction as S1.a_2
            composerImpl.r(false)
            SettingsUi.SettingRow("系统权限页", "打开", onSystem, composer, 54, 0)
            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(companion, spacing))
            // The note explains that the go-to-settings label on the first two rows does not mean
            // the setting is off, because some systems offer no way to query them.
            L1_2.b("自启动、电池白名单属系统专有设置，部分系统不提供查询接口，显示「去设置」不代表未开启。", null,
                b0.s_2.c(0.75f, AppTheme.secondaryText(composer)), 0L, null, null, null, 0L, null, null, 0L, 2, false, 2, 0, null,
                (composerImpl.l(typographyLocal) as R1).o, composer, 6, 3120, 55290)
            return F1.o_2.a
        }
        // Skipped path: only U() runs and no nodes are emitted.
        composerImpl0.U()
        return F1.o_2.a
    }
}
