/*
 * Gathers diagnostics through Shizuku shell commands and reports every finding through the log
 * callback. Without Shizuku access it logs one line and returns; otherwise it checks port 7240 in
 * tcp and tcp6, probes the CarWith and carlink runtime, then dumps matching system log lines since
 * nowMillis, each output capped in length.
 */
package io.github.alletro.session

import rikka.shizuku.Shizuku
import shizuku.shell.ShizukuTools
import java.util.Locale

object DiagnosticsCollector {
    suspend fun collectPortDiagnostics(nowMillis: Long, log: (String) -> Unit) {
        // Any throwable counts as no access; 0 is PackageManager.PERMISSION_GRANTED.
        val readsSystemLogs = try {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == 0
        } catch (_: Throwable) {
            false
        }
        if (!readsSystemLogs) {
            log("7240 系统监听表与 CarWith 系统日志不可读（Shizuku 未就绪）")
            return
        }
        listOf("tcp", "tcp6").forEach { protocol ->
            val script = buildString {
                // 1C48 is 7240 in hex, matched at the end of the local address column, and the
                // script prints that address and the state column; the bare dollar signs are
                // appended as chars so Kotlin does not read them as templates.
                append("awk '\$2 ~ /:1C48\$/ { print ")
                append('$')
                append("2, ")
                append('$')
                append("4 }' /proc/net/")
                append(protocol)
            }
            val result = ShizukuTools.execSuspend(script)
            val summary = if (!result.isSuccess) {
                "unavailable(exit=${result.code})"
            } else {
                // Rows become STATE@address, duplicates are dropped and at most 8 are kept; no
                // rows logs no_entry.
                result.out.lineSequence()
                    .filter { it.isNotBlank() }
                    .map { it.trim() }
                    .map(::portEntry)
                    .distinct()
                    .take(8)
                    .joinToString(",")
                    .ifEmpty { "no_entry" }
            }
            log("$protocol port=7240 $summary")
        }
        // One shell call: echo reports the CarWith setting and both process ids, and dumpsys adds
        // up to two CarlinkService records; output is joined with spaces and capped at 480 chars.
        val runtimeScript = "echo \"CarWith.enable=\$(settings get global ex_func_carWith) carlink.pid=\$(pidof com.miui.carlink) carlife.pid=\$(pidof com.baidu.carlife.xiaomi)\"\n               dumpsys -t 2 activity services com.miui.carlink | grep -iE 'ServiceRecord.*CarlinkService' | head -n 2"
        val runtimeResult = ShizukuTools.execSuspend(runtimeScript)
        log(
            "runtime=${runtimeResult.out.lineSequence().joinToString(" ").take(480)} " +
                "stderr=${runtimeResult.err.take(120)}",
        )
        val logcatScript = buildString {
            append("logcat -d -T '")
            // logcat -T takes seconds.millis, so nowMillis 1234567 gives "1234.567" and only later
            // lines are dumped, with this app's tags and adbd silenced and the last 12 kept.
            append(String.format(Locale.ROOT, "%d.%03d", nowMillis / 1000, nowMillis % 1000))
            append(
                "' -v brief -e '" +
                    "CarlifeAdbActivity|CarlifeDialogActivity|CarlinkService|com.miui.carlink.*PermissionActivity" +
                    "|connect has started!" +
                    "|isShowCta|connectSwitch.*is false|carWithEnable.*is false" +
                    "' AlleTro:S AlleTro-Core:S adbd:S '*:V' | tail -n 12",
            )
        }
        val systemLogResult = ShizukuTools.execSuspend(logcatScript)
        // logcat's "--------- beginning of main" buffer headers are not events.
        val systemLogs = systemLogResult.out.lineSequence()
            .filter { line -> !(line.isBlank() || line.startsWith("---------")) }
            .toList()
        systemLogs.forEach { log("system=${it.take(360)}") }
        // The summary line appears only when nothing was visible or stderr has text; "partial"
        // means lines arrived along with stderr.
        if (systemLogs.isEmpty() || systemLogResult.err.isNotBlank()) {
            log(
                "system_events=${if (systemLogs.isEmpty()) "none_visible" else "partial"} " +
                    "stderr=${systemLogResult.err.take(160)}",
            )
        }
    }

    /**
     * One /proc/net/tcp row as awk prints it, "address state" in hex, named by its state: for
     * example "0100007F:1C48 0A" gives "LISTEN@0100007F:1C48". A row without a state throws
     * IndexOutOfBoundsException.
     */
    private fun portEntry(row: String): String {
        val (address, state) = row.split(' ', limit = 2)
        val stateName = when (state) { "0A" -> "LISTEN"; "01" -> "ESTABLISHED"; else -> state }
        return "$stateName@$address"
    }
}
