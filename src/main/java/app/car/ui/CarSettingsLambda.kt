/*
 * Builds pieces of a car setup screen from one shared state holder, and caseId picks which piece
 * is built. Case 0 shows the held string as text. Cases 1 and 3 emit one option per fixed
 * key/label pair. Case 2 lays out the audio-format heading, an option row and a note. Case 4 emits
 * a switch row, and every other caseId emits a column of navigation rows. Case 2 nests a new
 * CarSettingsLambda with caseId 1 as its option row content, so both read the same stateValue.
 * Wherever a click handler is built, the slot read by P() is reused unless a g check returns true
 * or the slot equals I.m_2.a; this always happens between an a0 call and an r(false) call.
 */
package app.car.ui

import app.car.navigation.ProfileStatusCard
import app.car.theme.AppColors
import app.car.theme.DefaultTextStyle

/** Car setup screen lambdas. */
class CarSettingsLambda(
    val stateValue: I.h0_2,
    val caseId: Int,
) : S1.f_2 {

    /**
     * The casts of p1, p2 and p3 differ by branch, so a caseId called with the wrong kind of
     * arguments throws ClassCastException. Every branch returns Unit, whether it emits content or
     * returns early.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // I.m_2.a is kept here because every handler slot below is compared to it by identity
        // before being reused.
        val emptyComposer = I.m_2.a
        return when (caseId) {
            0 -> {
                p1 as l.i_2
                val composer = p2 as I.n_2
                // A null held value becomes "", so the text call always gets a non-null string. A
                // held value that is not a String throws ClassCastException.
                val target = stateValue.value as String?
                val text = target ?: ""
                val color = AppColors.primaryText(composer)
                val textSize = 0L
                val fontStyle = null
                val fontWeight = null
                val fontFamily = null
                val letterSpacing = 0L
                val textDecoration = null
                val textAlign = null
                val lineHeight = 0L
                // This branch takes its style from DefaultTextStyle.body, while case 2 reads its
                // style through l(F.S1_2.a).
                val textStyle = DefaultTextStyle.body
                F.L1_2.b(
                    text, null, color, textSize, fontStyle, fontWeight,
                    fontFamily, letterSpacing, textDecoration, textAlign, lineHeight, 0,
                    false, 0, 0, null, textStyle, composer, 0, 1572864, 65530
                )
                Unit
            }

            1 -> {
                p1 as F.y1_2
                val composer = p2 as I.n_2
                // v starts from p3 and may gain bits. When v and 6 is 0, it gains 4 if g(p1) is
                // true and 2 otherwise. Example: p3 = 0 with g false gives v = 2. Then 2 and 19 is
                // 2, not 18, so the early return below is not taken.
                var v = (p3 as Number).toInt()
                if ((v and 6) == 0) {
                    v = v or (if (!(composer as I.s_2).g(p1)) 2 else 4)
                }
                // The branch returns early without emitting options only when the masked value is
                // 18 and F() is true. For example, v = 18 or v = 22 passes the mask test, but v =
                // 20 gives 16 and does not.
                if ((v and 19) == 18) {
                    val c = composer as I.s_2
                    if (c.F()) {
                        c.U()
                        return Unit
                    }
                }
                // Each pair holds the stored key first and the shown label second. The key is
                // compared with stateValue.value and handed to SessionTask, and the label goes
                // into DiagnosticsSession.
                val list = listOf(
                    Pair("auto", "自动"),
                    Pair("pcm", "PCM"),
                    Pair("aac", "AAC 优先"),
                )
                // index is passed to F.i1_2.c together with 3, which equals the size of this list.
                // Case 3 passes 2 for its two-entry list.
                var index = 0
                for (pair in list) {
                    val c = pair.first
                    val d = pair.second
                    // At most one entry is selected, since the keys are distinct. A null or
                    // unlisted held value selects none.
                    val selected = (stateValue.value as String?) == c
                    val composer2 = composer as I.s_2
                    // Each loop pass opens its own a0 group with the same fixed key and closes it
                    // with r(false) once the handler is resolved.
                    composer2.a0(1237790653)
                    val changed1 = composer2.g(stateValue)
                    val changed2 = composer2.g(c)
                    var tasks = composer2.P()
                    // A SessionTask in mode 0 for this key is created and stored through k0 only
                    // when either g check is true or the slot held I.m_2.a. Otherwise the stored
                    // handler is reused.
                    if (changed1 or changed2 || tasks === emptyComposer) {
                        tasks = SessionTask(
                            c,
                            stateValue,
                            0,
                        )
                        composer2.k0(tasks)
                    }
                    composer2.r(false)
                    // The cast fails with ClassCastException if the slot holds anything other than
                    // an S1.a_2.
                    val onClick = tasks as S1.a_2
                    val flags = F.i1_2.c(index, composer2, 3)
                    // v and 14 forwards only the 2, 4 and 8 bits of v to the option call.
                    F.q1_2.a(
                        p1, selected, onClick, flags, null, false,
                        null, null, null, null, Q.f_2.b(
                            1356525776, DiagnosticsSession(
                                d,
                                0
                            ), composer2
                        ), composer2, v and 14, 6, 504,
                    )
                    ++index
                }
                Unit
            }

            2 -> {
                p1 as r.v_2
                val composer = p2 as I.n_2
                val v = (p3 as Number).toInt()
                // Unlike cases 1 and 3, p3 is used as given, with no g(p1) step. The early return
                // needs the masked value to equal 16 and F() to be true.
                if ((v and 17) == 16) {
                    val c = composer as I.s_2
                    if (c.F()) {
                        c.U()
                        return Unit
                    }
                }
                // This is the audio-format heading text.
                val text = "音频格式"
                val color = AppColors.secondaryText(composer)
                val textSize = 0L
                val fontStyle = null
                val fontWeight = null
                val fontFamily = null
                val letterSpacing = 0L
                val textDecoration = null
                val textAlign = null
                val lineHeight = 0L
                val composer2 = composer as I.s_2
                // The style object is read through l(F.S1_2.a) and cast to F.R1, and its l field
                // becomes the text style. A different object type would throw ClassCastException.
                val textStyle =
                    composer2.l(F.S1_2.a) as F.R1
                F.L1_2.b(
                    text, null, color, textSize, fontStyle, fontWeight,
                    fontFamily, letterSpacing, textDecoration, textAlign, lineHeight, 0,
                    false, 0, 0, null, textStyle.l, composer, 6, 0, 65530
                )
                val obj5 = U.n_2.b
                r.c_2.b(composer, androidx.compose.foundation.layout.c_2.g(obj5, 8f))
                // The option row content is CarSettingsLambda caseId 1 over the same stateValue.
                // Option selection and the SessionTask handlers therefore share one holder.
                F.q1_2.b(
                    androidx.compose.foundation.layout.c_2.e(obj5, 1f), 0.0F, Q.f_2.b(
                        -1951517693,
                        CarSettingsLambda(stateValue, 1),
                        composer,
                    ), composer, 390
                )
                // The note explains the auto, PCM and AAC choices and says the change applies on
                // the next connection.
                val text2 = "自动保留已验证的 PCM；ID9 按能力选择。AAC 优先需车机声明支持，下次连接生效。"
                val composer3 = composer
                val color2 = AppColors.secondaryText(composer)
                val textSize2 = 0L
                val fontStyle2 = null
                val fontWeight2 = null
                val fontFamily2 = null
                val letterSpacing2 = 0L
                val textDecoration2 = null
                val textAlign2 = null
                val lineHeight2 = 0L
                val composer4 = composer as I.s_2
                val textStyle2 =
                    composer4.l(F.S1_2.a) as F.R1
                // The note differs from the heading only in its extra modifier, built from obj5
                // and 10f, and in the flags 54 and 65528 instead of 6 and 65530.
                F.L1_2.b(
                    text2, androidx.compose.foundation.layout.b_2.k(obj5, 0.0F, 10f, 1), color2, textSize2, fontStyle2,
                    fontWeight2, fontFamily2, letterSpacing2, textDecoration2, textAlign2, lineHeight2, 0,
                    false, 0, 0, null, textStyle2.l, composer3, 54, 0, 65528
                )
                Unit
            }

            3 -> {
                p1 as F.y1_2
                val composer = p2 as I.n_2
                // The same flow as case 1, but over two video codec keys. It builds SessionTask in
                // mode 1 and DiagnosticsSession in mode 3, and passes 2 to F.i1_2.c.
                var v = (p3 as Number).toInt()
                if ((v and 6) == 0) {
                    v = v or (if (!(composer as I.s_2).g(p1)) 2 else 4)
                }
                if ((v and 19) == 18) {
                    val c = composer as I.s_2
                    if (c.F()) {
                        c.U()
                        return Unit
                    }
                }
                val list = listOf(
                    Pair("h264", "H.264"),
                    Pair("hevc", "HEVC 优先"),
                )
                var index = 0
                for (pair in list) {
                    val c = pair.first
                    val d = pair.second
                    val selected = (stateValue.value as String?) == c
                    val composer = composer as I.s_2
                    composer.a0(1458742735)
                    val changed1 = composer.g(stateValue)
                    val changed2 = composer.g(c)
                    var painterTasks = composer.P()
                    if (changed1 or changed2 || painterTasks === emptyComposer) {
                        painterTasks = SessionTask(
                            c,
                            stateValue,
                            1,
                        )
                        composer.k0(painterTasks)
                    }
                    composer.r(false)
                    val onClick = painterTasks as S1.a_2
                    val flags = F.i1_2.c(index, composer, 2)
                    F.q1_2.a(
                        p1, selected, onClick, flags, null, false,
                        null, null, null, null, Q.f_2.b(
                            1725749940,
                            DiagnosticsSession(d, 3),
                            composer
                        ), composer, v and 14, 6, 504
                    )
                    ++index
                }
                Unit
            }

            4 -> {
                p1 as r.v_2
                val composer = p2 as I.n_2
                val v = (p3 as Number).toInt()
                if ((v and 17) == 16) {
                    val c = composer as I.s_2
                    if (c.F()) {
                        c.U()
                        return Unit
                    }
                }
                // This throws if the held value is null or not a Boolean. The switch therefore
                // needs the holder to be set before this case runs.
                val state = stateValue.value as Boolean
                val composer3 = composer as I.s_2
                composer3.a0(-1484764374)
                val changed = composer3.g(stateValue)
                val tasks = composer3.P()
                val todoItems: S1.c_2
                // StateSetter in mode 6 is built and stored only when g(stateValue) is true or the
                // slot held I.m_2.a. Otherwise the stored S1.c_2 is reused as the toggle handler.
                if (changed || tasks === emptyComposer) {
                    todoItems = StateSetter(stateValue, 6)
                    composer3.k0(todoItems)
                } else {
                    todoItems = tasks as S1.c_2
                }
                composer3.r(false)
                // This is an experimental switch. Its description says that losing the main screen
                // releases video while audio stays, effective on the next connection.
                val text = "画面资源联动（实验）"
                val text2 =
                    "取得主屏后建立视频通道，车机收回主屏时释放视频并保留音频，下次连接生效"
                CarComponents.switchRow(
                    text, text2, state, todoItems,
                    false, composer3, 54, 16
                )
                Unit
            }

            else -> {
                p1 as r.v_2
                val composer = p2 as I.n_2
                val v = (p3 as Number).toInt()
                if ((v and 17) == 16) {
                    val c = composer as I.s_2
                    if (c.F()) {
                        c.U()
                        return Unit
                    }
                }
                // This case emits five navigation rows in a fixed order, with ProfileStatusCard
                // modes 11 through 15 as their handlers. Each row has its own a0 key, so its slot
                // is cached separately.
                val composer2 = composer as I.s_2
                composer2.a0(-1654397533)
                val changed = composer2.g(stateValue)
                var composable = composer2.P()
                if (changed || composable === emptyComposer) {
                    composable = ProfileStatusCard(stateValue, 11)
                    composer2.k0(composable)
                }
                composer2.r(false)
                val title = "我的车机"
                val composer3 = composer
                val text = "车机型号、目标设备与上车自动连接"
                CarComponents.navigationRow(
                    title, text, composable as S1.a_2, composer3, 54
                )
                // A divider call with 0.5F and AppColors.divider follows each row except the last,
                // which gives four dividers for five rows.
                F.U0_2.c(
                    0.0F, 0,
                    b0.s_2.c(0.5F, AppColors.divider(composer2)), composer2, null
                )
                composer2.a0(-1654391609)
                val changed2 = composer2.g(stateValue)
                var tasks = composer2.P()
                if (changed2 || tasks === emptyComposer) {
                    tasks = ProfileStatusCard(
                        stateValue,
                        12,
                    )
                    composer2.k0(tasks)
                }
                composer2.r(false)
                val text2 = "画面与声音"
                val composer4 = composer
                val text3 = "画面来源、音频格式与显示参数"
                CarComponents.navigationRow(
                    text2, text3, tasks as S1.a_2,
                    composer4, 54
                )
                F.U0_2.c(
                    0.0F, 0,
                    b0.s_2.c(0.5F, AppColors.divider(composer2)), composer2, null
                )
                composer2.a0(-1654385366)
                val changed3 = composer2.g(stateValue)
                var ilm = composer2.P()
                if (changed3 || ilm === emptyComposer) {
                    ilm = ProfileStatusCard(stateValue, 13)
                    composer2.k0(ilm)
                }
                composer2.r(false)
                val title2 = "主题与外观"
                val composer5 = composer
                val text4 = "跟随系统、HyperOS 风格浅色与深色"
                CarComponents.navigationRow(
                    title2, text4, ilm as S1.a_2, composer5,
                    54
                )
                F.U0_2.c(
                    0.0F, 0,
                    b0.s_2.c(0.5F, AppColors.divider(composer2)), composer2, null
                )
                composer2.a0(-1654378997)
                val changed4 = composer2.g(stateValue)
                var listModifier = composer2.P()
                if (changed4 || listModifier === emptyComposer) {
                    listModifier = ProfileStatusCard(stateValue, 14)
                    composer2.k0(listModifier)
                }
                composer2.r(false)
                val text5 = "权限与后台"
                val composer6 = composer
                val text6 = "系统权限、后台运行与 Shizuku 授权"
                CarComponents.navigationRow(
                    text5, text6, listModifier as S1.a_2, composer6,
                    54
                )
                F.U0_2.c(
                    0.0F, 0,
                    b0.s_2.c(0.5F, AppColors.divider(composer2)), composer2, null
                )
                composer2.a0(-1654372824)
                val changed5 = composer2.g(stateValue)
                var listImpl = composer2.P()
                if (changed5 || listImpl === emptyComposer) {
                    listImpl = ProfileStatusCard(stateValue, 15)
                    composer2.k0(listImpl)
                }
                composer2.r(false)
                val title3 = "高级设置"
                val composer7 = composer
                val text7 = "手动蓝牙地址与清除全部配对身份"
                CarComponents.navigationRow(
                    title3, text7, listImpl as S1.a_2, composer7,
                    54
                )
                Unit
            }
        }
    }
}
