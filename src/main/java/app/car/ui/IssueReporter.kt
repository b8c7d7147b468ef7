/*
 * A callable whose behavior is chosen by kind: kind 0 files a feedback report, kind 1 starts a
 * connection, kind 2 forwards two strings to a callback, and any other kind stores a string pair
 * into a state. The four constructor slots are untyped and are cast differently in each branch. In
 * kind 0, for example, busy is a ClipboardManager and result is a message callback. A value that
 * does not match its kind only fails with a ClassCastException when invoked. The secondary
 * constructor fixes kind 1 and maps its typed arguments into those slots.
 */
package app.car.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import app.headunit2.HeadUnitCatalog
import app.permission.ComposeSupport
import app.prefs.SettingsStore
import io.github.alletro.session.LogExportJob
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 问题反馈及设置面板的若干按钮动作，kind 区分。 */
@Suppress("UNCHECKED_CAST")
class IssueReporter(context: Any?, logs: Any?, busy: Any?, result: Any?, private val kind: Int) : () -> Any? {

    /**
     * Each field's type depends on kind, so read it together with the matching branch in invoke.
     */
    private val context: Any?
    private val logs: Any?
    private val busy: Any?
    private val result: Any?

    init {
        this.context = context
        this.logs = logs
        this.busy = busy
        this.result = result
    }

    /**
     * The parameter order differs from the primary constructor: the scope goes into logs, the busy
     * flag into busy, the started flag into result and the Context into context.
     */
    constructor(logs: CoroutineScope, busy: MutableState<Boolean>, result: MutableState<Boolean>, context: Context) : this(context, logs, busy, result, 1)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // The export runs on the session scope and is not awaited, so the report is built
                // and the page opened whether or not the export has finished.
                SessionManager.scope.launch { LogExportJob().run() }
                val context = this.context as Context
                val logLines = logs as List<String>
                val car = HeadUnitCatalog.current
                // A stored name that is null or blank, such as "  ", falls back to the current
                // catalog entry's label.
                val carName = SettingsStore.requirePrefs().getString("target_car_name", null)
                    ?.takeIf { !it.isBlank() } ?: car.label
                val cid = ComposeSupport.getAppVersionString(context)
                // Newlines become spaces and the result is cut to 100 characters, so the title
                // stays one line in the query string.
                val title = "[反馈] ${Build.MANUFACTURER} ${Build.MODEL} · $carName · $cid"
                    .replace('\n', ' ').take(100)
                val body = buildString {
                    append("**环境**\n")
                    append("- AlleTro：$cid\n")
                    append("- 设备：").append(ComposeSupport.describeDevice()).append('\n')
                    append("- 车机：").append(carName).append("（档案 ").append(car.id).append("）\n\n")
                    append("**现象**：<!-- 一句话：连不上 / 图标不出现 / 黑屏 / 触摸 / 声音 -->\n\n")
                    append("**日志**：完整日志已在剪贴板（点正文末尾粘贴），也可把「导出」生成的 .txt 拖进来。\n\n")
                    append("> 日志可能含车机名/SSID/蓝牙 MAC，介意可自行打码。")
                }
                // 预填链接超过 2200 字符时改用较短的正文；完整日志始终复制到剪贴板。
                var url = "https://git.example/example-user/alletro/issues/new" +
                    "?title=" + Uri.encode(title) + "&body=" + Uri.encode(body)
                // Each Chinese character takes nine encoded characters, so a long device
                // description can push the URL over 2200. The fallback body swaps describeDevice()
                // for manufacturer, model, Android release and SDK. It also drops the symptom
                // placeholder and privacy note, while the title stays the same.
                if (url.length > 2200) {
                    val short = buildString {
                        append("**环境**\n")
                        append("- AlleTro：").append(cid).append('\n')
                        append("- 设备：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                            .append("｜Android ").append(Build.VERSION.RELEASE).append("（SDK ")
                            .append(Build.VERSION.SDK_INT).append("）\n")
                        append("- 车机：").append(carName).append("（档案 ").append(car.id).append("）\n\n")
                        append("**日志**：完整日志已在剪贴板，粘贴在正文末尾（也可拖入导出的 .txt）。")
                    }
                    url = "https://git.example/example-user/alletro/issues/new" +
                        "?title=" + Uri.encode(title) + "&body=" + Uri.encode(short)
                }
                // The clipboard text is the header label, the target car line, a 24-dash
                // separator, and then every log line followed by a newline. An empty log list
                // leaves only the header part.
                val full = buildString {
                    append(ComposeSupport.buildHeaderLabel(context)).append('\n')
                    append("目标车机：").append(carName).append("（档案 ").append(car.id).append("）")
                        .append('\n')
                    append("—".repeat(24)).append('\n')
                    logLines.forEach { append(it).append('\n') }
                }.toString()
                (busy as ClipboardManager).setText(AnnotatedString(full))
                // runCatching turns a failed startActivity, such as no app handling the link, into
                // the second message instead of a crash. NEW_TASK lets a non-Activity context
                // start the activity.
                val opened = runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                (result as (String) -> Any?).invoke(
                    if (opened.isSuccess)
                        "已复制完整日志并打开 GitHub（需已登录）：在正文末尾粘贴、点 Submit 即可（可再把导出的 .txt 拖进去）"
                    else
                        "完整日志已复制，但没有可打开链接的应用——请到 git.example/example-user/alletro/issues 新建后粘贴"
                )
                return Unit
            }
            // Both flags change before the coroutine launches, so the UI shows the started state
            // at once. The same started state is handed to the coroutine.
            1 -> {
                (busy as MutableState<Boolean>).value = false
                val started = result as MutableState<Boolean>
                started.value = true
                (logs as CoroutineScope).launch(block = StartConnectionCoroutine(context as Context, started))
                return Unit
            }
            // The flag is cleared before the callback runs, so the callback sees it already false.
            2 -> {
                (result as MutableState<Boolean>).value = false
                (context as (String, String) -> Any?).invoke(logs as String, busy as String)
                return Unit
            }
        }
        (busy as MutableState<Boolean>).value = false
        // context and logs must both be Strings here. busy is cleared first, and then the pair
        // becomes result's value.
        val pair = Pair(context as String, logs as String)
        (result as MutableState<Any?>).value = pair
        return Unit
    }

}
