/*
 * Renders the permission guide card. It draws a header row with a shield icon, a title and a
 * status label, then an explanation line. Next come rows for required items: nearby devices
 * always, and location and notification only when PermissionState marks them required. Optional
 * rows follow for the notification listener, the overlay, battery optimization and auto-start.
 * missingCount drives the tint, the status text and the footer, which is a dismiss link at zero
 * and a grant-all button plus a settings link when positive. Click actions for requests, dismiss
 * and settings are kept on the composer and rebuilt only when the values they capture change.
 */
package app.bluetooth

import android.content.Context
import androidx.compose.foundation.layout.LayoutWeightElement
import app.bluetooth.CarComponents
import app.headunit.SettingsNavigator
import app.headunit.TaskDispatcher
import app.logging.StatusComposables
import app.permission.PermissionState
import app.theme.AppColors
import app.ui.setup.SetupScreensKt

/**
 * 权限引导面板：逐项列出系统对侧载应用默认拒绝的权限，说明用途，并提供一键授予。
 *
 * 分层：
 *  - 必需：附近设备 / 定位 / 通知
 *  - 可选：通知使用权（音乐卡片）、悬浮窗、电池优化白名单、自启动
 */
class PermissionGuidePanel(
    val permissionState: PermissionState,
    val permissionActions: (Array<String>) -> Unit,
    val locationServiceEnabled: Boolean,
    val context: Context,
    val onMusicCardClick: () -> Unit,
    val onFloatingWindowClick: () -> Unit,
    val onBatteryClick: () -> Unit,
    val onAutoStartClick: () -> Unit,
    val missingCount: Int,
    val onGrantAllClick: () -> Unit,
    val hostState: I.h0_2,
) : (Any?, Any?, Any?) -> Any {
    /**
     * The three untyped arguments are cast to a scope, the composer and an Int flag word, so an
     * argument of another type fails with ClassCastException. Every path returns Unit.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any {
        val boxScope = p1 as r.v_2
        val composer = p2 as I.n_2
        val i = (p3 as Number).toInt()

        // The mask test holds only when bit 0x10 is set and bit 0x01 is clear: i = 16 gives 16 and
        // passes, while i = 17 gives 17 and fails. Only when it passes and composer.F() is also
        // true does U() run and all drawing below get skipped.
        if ((i and 0x11) == 16 && (composer as I.s_2).F()) {
            composer.U()
            return Unit
        }

        val centerVertically = U.b_2.r
        // Every spacer size, padding and click modifier below is built from this base modifier.
        val modifier = U.n_2.b

        // 标题行：图标 + 标题 + 状态，垂直居中排列
        val rowMeasurePolicy =
            r.j0_2.b(r.j_2.a, centerVertically, composer, 48)
        val composerImpl = composer as I.s_2
        // The hash is captured before the node set-up so that the comparison at the key update
        // step can detect a change.
        val compositeKeyHash = composerImpl.P
        val compositionLocalMap = composerImpl.n()
        val materializedModifier = U.a_2.d(composer, modifier)
        val nodeConstructor = s0.j_2.b
        // If composerImpl.a is not an I.e_2, I.d_2.K() runs and a NullPointerException is thrown,
        // so nothing after this point executes.
        if (composerImpl.a !is I.e_2) {
            I.d_2.K()
            throw NullPointerException()
        }
        composerImpl.e0()
        // The O flag decides whether nodeConstructor goes to m() or n0() is called instead. The
        // X() writes that follow run in both cases.
        if (composerImpl.O) {
            composerImpl.m(nodeConstructor)
        } else {
            composerImpl.n0()
        }
        I.d_2.X(
            composer,
            s0.j_2.f,
            rowMeasurePolicy
        )
        I.d_2.X(
            composer,
            s0.j_2.e,
            compositionLocalMap
        )
        val setCompositeKeyHash = s0.j_2.g
        // The key hash is written only when O is set or the value read back from P() differs from
        // the one captured before set-up.
        if (composerImpl.O || composerImpl.P() != compositeKeyHash) {
            SetupScreensKt.updateCompositeKeyHash(
                compositeKeyHash,
                composerImpl,
                compositeKeyHash,
                setCompositeKeyHash
            )
        }
        I.d_2.X(composer, s0.j_2.d, materializedModifier)

        // 盾牌图标只构建一次，之后复用缓存
        var shieldIcon = StatusComposables.shieldIcon
        // The path commands run only while StatusComposables.shieldIcon is null. Once the built
        // vector is stored there, later calls reuse it without rebuilding.
        if (shieldIcon == null) {
            val vb = g0.e_2("Rounded.Shield", 24f, 24f, 24f, 24f, 0L, 0, false, 96)
            val defaultFillType = g0.G_2.a
            val fill = b0.Q_2(b0.s_2.b)
            val pb = I.d1_2(1, false)
            pb.i(11.3f, 2.26f)
            pb.h(-6.0f, 2.25f)
            pb.c(4.52f, 4.81f, 4.0f, 5.55f, 4.0f, 6.39f)
            pb.m(4.7f)
            pb.d(0.0f, 4.83f, 3.13f, 9.37f, 7.43f, 10.75f)
            pb.d(0.37f, 0.12f, 0.77f, 0.12f, 1.14f, 0.0f)
            pb.d(4.3f, -1.38f, 7.43f, -5.91f, 7.43f, -10.75f)
            pb.m(-4.7f)
            pb.d(0.0f, -0.83f, -0.52f, -1.58f, -1.3f, -1.87f)
            pb.h(-6.0f, -2.25f)
            pb.c(12.25f, 2.09f, 11.75f, 2.09f, 11.3f, 2.26f)
            pb.b()
            g0.e_2.a(vb, pb.h, fill)
            shieldIcon = vb.b()
            StatusComposables.shieldIcon = shieldIcon
        }
        val iconTint: Long
        // Only a positive count selects the danger tint; zero and negative counts use accent. Each
        // branch passes its own key to a0, and the shared r(false) call follows either branch.
        if (missingCount > 0) {
            composerImpl.a0(162259568)
            iconTint = AppColors.danger(composer)
        } else {
            composerImpl.a0(162260144)
            iconTint = AppColors.accent(composer)
        }
        composerImpl.r(false)
        F.e0_2.a(
            shieldIcon,
            null,
            androidx.compose.foundation.layout.c_2.k(modifier, 22f),
            iconTint,
            composer,
            432,
            0
        )
        r.c_2.b(composer, androidx.compose.foundation.layout.c_2.k(modifier, 10f))
        val typographyLocal = F.S1_2.a
        val titleStyle = (composerImpl.l(typographyLocal) as F.R1).i
        val titleColor = AppColors.textPrimary(composer)
        if (!(1.0f > 0.0)) {
            throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
        }
        // A LayoutWeightElement with weight 1.0 and fill true gives the title the leftover row
        // width, which pushes the status label to the end of the row.
        F.L1_2.b(
            "1. 设置权限",
            LayoutWeightElement(
                M0.e_2.s(1.0f, Float.MAX_VALUE),
                true
            ),
            titleColor,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            titleStyle,
            composer,
            6,
            0,
            65528
        )
        // Example: missingCount = 2 gives "缺 2 项必需" in danger color. missingCount = 0 gives "可选优化"
        // in the secondary text color.
        val f4 =
            if (missingCount > 0) "缺 ${missingCount} 项必需"
            else "可选优化"
        val o2 = (composerImpl.l(typographyLocal) as F.R1).o
        val f5: Long
        if (missingCount > 0) {
            composerImpl.a0(162277904)
            f5 = AppColors.danger(composer)
        } else {
            composerImpl.a0(162278481)
            f5 = AppColors.textSecondary(composer)
        }
        composerImpl.r(false)
        F.L1_2.b(
            f4,
            null,
            f5,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            o2,
            composer,
            0,
            0,
            65530
        )
        // 结束标题行
        composerImpl.r(true)
        val smallGap = 4f
        r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, smallGap))
        // The explanation line uses the secondary text color and a smaller style than the title.
        val s2 = "系统对侧载应用默认拒绝通知/定位等权限，需手动授予；否则对应功能会静默失效。"
        val o3 = (composerImpl.l(typographyLocal) as F.R1).l
        F.L1_2.b(
            s2,
            null,
            AppColors.textSecondary(composer),
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            2,
            false,
            2,
            0,
            null,
            o3,
            composer,
            6,
            3120,
            55290
        )
        r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, 12f))

        // 必需：附近设备 / 定位 / 通知
        val ps = permissionState
        val nearbyGranted = ps.nearbyDevicesGranted
        // 记住回调；依赖变化或首次组合时重建
        composerImpl.a0(677402148)
        val requestPermissions = permissionActions
        // PermissionActions gets the tag 0 here and 1 in the notification row. Both rows share the
        // same requestPermissions callback, so the tag is what tells the two actions apart.
        val nearbyChanged = composerImpl.g(requestPermissions)
        var nearbyAction = composerImpl.P()
        val empty = I.m_2.a
        if (nearbyChanged || nearbyAction === empty) {
            nearbyAction = PermissionActions(0, requestPermissions)
            composerImpl.k0(nearbyAction)
        }
        composerImpl.r(false)
        // The nearby-devices row is always shown, and it passes true in the fourth slot like the
        // other required rows.
        CarComponents.PermissionRow(
            "附近设备（蓝牙 + Wi-Fi）",
            "连接车机热点、iAP2 配对、上车自动唤醒",
            nearbyGranted,
            true,
            nearbyAction as () -> Unit,
            composer,
            3126
        )
        composerImpl.a0(677404382)
        // The location row is drawn only when ps.locationRequired is true. Otherwise no location
        // row appears at all.
        if (ps.locationRequired) {
            val locationGranted = ps.locationGranted
            val f6 = locationServiceEnabled
            // Example: locationGranted = true with the service off selects the warning text and
            // makes z false. The row shows as satisfied only when the permission is granted and
            // the service is on.
            val r16 =
                if (locationGranted && !f6) {
                    "已授权，但系统定位服务未开启——Android 12 仍连不上热点"
                } else {
                    "Android 12/12L 连车机热点需要"
                }
            val z = locationGranted && f6
            composerImpl.a0(677417532)
            // Non-short-circuit `or` runs all four change checks on every call. The action is
            // rebuilt if ps, the service flag, context or the callback changed, since all four are
            // captured.
            val locationChanged = composerImpl.g(ps) or composerImpl.h(f6) or
                composerImpl.i(context) or composerImpl.g(requestPermissions)
            var locationAction = composerImpl.P()
            if (locationChanged || locationAction === empty) {
                locationAction = LocationPermissionAction(ps, f6, context, requestPermissions, 0)
                composerImpl.k0(locationAction)
            }
            composerImpl.r(false)
            CarComponents.PermissionRow(
                "定位",
                r16,
                z,
                true,
                locationAction as () -> Unit,
                composer,
                3078
            )
        }
        composerImpl.r(false)
        composerImpl.a0(677424602)
        // The notification row appears only when ps.notificationRequired is true. Its action is
        // remembered against requestPermissions alone.
        if (ps.notificationRequired) {
            composerImpl.a0(677432234)
            val notificationChanged = composerImpl.g(requestPermissions)
            var notificationAction = composerImpl.P()
            if (notificationChanged || notificationAction === empty) {
                notificationAction = PermissionActions(1, requestPermissions)
                composerImpl.k0(notificationAction)
            }
            composerImpl.r(false)
            CarComponents.PermissionRow(
                "通知",
                "前台服务常驻通知；被隐藏时部分系统会回收服务",
                ps.notificationGranted,
                true,
                notificationAction as () -> Unit,
                composer,
                3126
            )
        }
        composerImpl.r(false)

        // 可选：音乐卡片 / 悬浮窗 / 电池 / 自启动
        CarComponents.PermissionRow(
            "通知使用权（音乐卡片）",
            "自绘音乐卡片读取播放信息需要；不影响建立连接，CarWith 无需此项",
            ps.notificationListenerGranted,
            false,
            onMusicCardClick,
            composer,
            3126
        )
        val rowGap = 6f
        r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, rowGap))
        // A separator between the music card row and the overlay row has a 6f gap on each side.
        F.U0_2.c(
            0.0f,
            0,
            b0.s_2.c(0.5f, AppColors.outline(composer)),
            composer,
            null
        )
        r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, rowGap))
        CarComponents.PermissionRow(
            "悬浮窗（自动上车连接需要）",
            "允许后台唤醒连接服务；未授权仍可前台手动连接",
            ps.overlayGranted,
            false,
            onFloatingWindowClick,
            composer,
            3126
        )
        // When the app is already exempt from battery optimization, a satisfied PermissionRow is
        // shown. Otherwise an ActionRow with setup guidance appears, and both variants call
        // onBatteryClick.
        if (ps.batteryOptimizationIgnored) {
            composerImpl.a0(-473488748)
            CarComponents.PermissionRow(
                "电池优化白名单",
                "已加入白名单，熄屏后不会被低电耗限流",
                true,
                false,
                onBatteryClick,
                composer,
                3510
            )
            composerImpl.r(false)
        } else {
            composerImpl.a0(-473252962)
            val s4 = "避免熄屏后被视为低电耗限流；HyperOS 在「应用信息 → 省电策略」里设为无限制"
            CarComponents.ActionRow(
                "电池优化白名单",
                s4,
                onBatteryClick,
                composer,
                54
            )
            composerImpl.r(false)
        }
        // 自启动状态可能未知（null），此时只给出引导
        val ai = ps.autoStartAllowed
        // ai is a nullable Boolean. true shows a granted row, false shows the "forbidden" text,
        // and null falls through to the generic guidance in s6.
        if (ai == true) {
            composerImpl.a0(677481332)
            CarComponents.PermissionRow(
                "自启动",
                "已允许；杀进程后仍能收到车机蓝牙广播",
                true,
                false,
                onAutoStartClick,
                composer,
                3510
            )
            composerImpl.r(false)
        } else {
            composerImpl.a0(677488735)
            val s6 = "系统专有开关；不开启则杀进程后收不到蓝牙广播（应用无法回读状态）"
            CarComponents.ActionRow(
                "自启动（HyperOS / MIUI）",
                if (ai == false) {
                    "当前被系统禁止；未开启时杀进程后收不到蓝牙广播"
                } else {
                    s6
                },
                onAutoStartClick,
                composer,
                6
            )
            composerImpl.r(false)
        }
        composerImpl.a0(677499739)
        // The dismiss link appears only when missingCount is exactly zero, so a negative count
        // shows neither this link nor the grant-all section.
        if (missingCount == 0) {
            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, smallGap))
            val s7 = "不再提示这些可选项"
            val o4 = (composerImpl.l(typographyLocal) as F.R1).n
            val h5 = AppColors.textSecondary(composer)
            val clipped = M0.f_2.q(
                modifier,
                (composerImpl.l(F.x1_2.a) as F.w1_2).b
            )
            composerImpl.a0(677512173)
            // The dismiss action is rebuilt only when i(context) reports a change or the slot is
            // still empty. Otherwise the stored TaskDispatcher built with tag 1 and hostState is
            // reused.
            val dismissChanged = composerImpl.i(context)
            var dismissAction = composerImpl.P()
            if (dismissChanged || dismissAction === empty) {
                dismissAction = TaskDispatcher(context, 1, hostState)
                composerImpl.k0(dismissAction)
            }
            composerImpl.r(false)
            // The text is made clickable by wrapping dismissAction around the clipped modifier,
            // then padded by 2f and 6f.
            F.L1_2.b(
                s7,
                androidx.compose.foundation.layout.b_2.j(
                    androidx.compose.foundation.a_2.f(
                        7,
                        dismissAction as () -> Unit,
                        clipped,
                        null,
                        false
                    ),
                    2f,
                    rowGap
                ),
                h5,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                o4,
                composer,
                6,
                0,
                65528
            )
        }
        composerImpl.r(false)
        // When required items are missing, a 14f gap comes first. The grant-all button calls
        // onGrantAllClick, and an accent-colored link below it opens settings.
        if (missingCount > 0) {
            r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(modifier, 14f))
            GrantAllButton.Button(
                "一键授予必需权限",
                onGrantAllClick,
                androidx.compose.foundation.layout.c_2.e(modifier, 1.0f),
                false,
                true,
                0L,
                0L,
                0L,
                null,
                0.0f,
                composer,
                24966,
                1000
            )
            val h6 = AppColors.accent(composer)
            val o5 = (composerImpl.l(typographyLocal) as F.R1).n
            composerImpl.a0(677533807)
            val settingsChanged = composerImpl.i(context)
            var settingsAction = composerImpl.P()
            // As with the dismiss link, SettingsNavigator(context, 4) is created on first use or
            // when context changes, and is otherwise reused.
            if (settingsChanged || settingsAction === empty) {
                settingsAction = SettingsNavigator(context, 4)
                composerImpl.k0(settingsAction)
            }
            composerImpl.r(false)
            val s8 = "权限被拒绝？前往应用设置"
            // The settings link is clickable over the base modifier and gets 8f of padding from
            // b_2.k.
            F.L1_2.b(
                s8,
                androidx.compose.foundation.layout.b_2.k(
                    androidx.compose.foundation.a_2.f(
                        7,
                        settingsAction as () -> Unit,
                        modifier,
                        null,
                        false
                    ),
                    0.0f,
                    8f,
                    1
                ),
                h6,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                o5,
                composer,
                6,
                0,
                65528
            )
        }
        return Unit
    }

}
