/*
 * Runs `am start` through a Shizuku shell to put a component on a chosen display, and returns a
 * one-line text report instead of throwing. It first checks that Shizuku is reachable and
 * permitted, then builds the command, runs it and records the result on each attempt.
 */
package io.github.alletro.spike

import android.content.pm.PackageManager
import kotlinx.coroutines.delay
import rikka.shizuku.Shizuku
import shizuku.shell.ShizukuTools

/**
 * **spike_displayid** 车机副屏 SPIKE：通过 Shizuku shell 把组件启动到指定 display 上。
 */
internal object SpikeDisplay {
    /**
     * 用 **`am start -n <component> --display <displayId>`** 尝试把某组件拉到指定 display 上。
     *
     * [clearTask] 为 true 时附加 `--activity-clear-task`。最多尝试 2 次，每次失败后等 400ms；
     *   exit=0 时立即返回该次报告，否则返回最后一次的报告。
     */
    suspend fun amStartComponentOnDisplay(
        displayId: Int,
        component: String,
        clearTask: Boolean = false,
    ): String {
        // Any exception from the ping or the permission check becomes false, so an unavailable
        // binder returns the skip message.
        val shizukuOk = runCatching {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        if (!shizukuOk) return "Shizuku 未就绪——跳过 shell 启动"

        // The trailing space keeps the flag apart from `-n`.
        val clearFlag = if (clearTask) "--activity-clear-task " else ""
        var attempt = 0
        var lastReport = ""
        while (attempt < 2) {
            val cmd = "am start $clearFlag-n $component --display $displayId"
            // A thrown exec error is recorded and retried rather than propagated.
            val result = runCatching { ShizukuTools.execSuspend(cmd, timeoutMs = 12_000) }
            result.fold(
                onSuccess = { r ->
                    val out = r.out.take(700)
                    val err = r.err.take(300)
                    lastReport =
                        "am start $clearFlag-n $component --display $displayId → exit=${r.code} out=$out err=$err"
                    if (r.code == 0) return lastReport
                },
                onFailure = { t ->
                    lastReport =
                        "am start 异常（第 ${attempt + 1} 次）: ${t.message}"
                },
            )
            delay(400)
            attempt += 1
        }
        // Both attempts always set this, so it is never empty here.
        return lastReport
    }

}
