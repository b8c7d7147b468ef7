/*
 * Triggers the phone's assistant key from a background coroutine so the caller never blocks. The
 * launched job checks that the request is still current, checks Shizuku access, runs the shell
 * command with a 3000 ms limit, and only logs the outcome through SessionManager. Because the
 * scope uses a SupervisorJob, one failed launch does not cancel the shared scope for later wakes.
 */
package io.github.alletro.carui

import io.github.alletro.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import shizuku.shell.ExecResult
import shizuku.shell.ShizukuTools

object CarVoiceAssistant {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * 通过 Shizuku 执行 `input keyevent 219`（KEYCODE_ASSIST）唤起手机默认助手。
     *
     * 此处只记录 shell 返回码，不把它当作语音识别已成功的证明；
     * 失败（Shizuku 未就绪 / 命令执行异常）只记录日志。
     * [isCurrent] 在检查 Shizuku 前后各读一次，请求已不是当前请求时直接放弃。
     */
    fun wake(isCurrent: () -> Boolean) {
        scope.launch {
            if (!isCurrent()) return@launch
            if (!ShizukuTools.isGranted()) {
                SessionManager.log("VOICE-KEY: 无法唤醒手机助手：Shizuku 未就绪")
                return@launch
            }
            if (!isCurrent()) return@launch
            // runCatching turns an exception from the exec call into the onFailure log line, so it
            // does not escape the coroutine.
            runCatching { ShizukuTools.execSuspend("input keyevent 219", 3000) }
                .onSuccess { r: ExecResult ->
                    SessionManager.log(
                        "VOICE-KEY: 手机默认助手请求 exit=${r.code} err=${r.err.take(200)}" +
                            "（使用手机麦克风，系统首次启用/锁屏限制仍适用；非识别成功确认）",
                    )
                }
                .onFailure {
                    SessionManager.log("VOICE-KEY: 手机助手请求失败：${it.message}")
                }
        }
    }
}
