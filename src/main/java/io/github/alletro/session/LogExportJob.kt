/*
 * Reads every raw log line on the IO dispatcher and hands them to LogExporter. On success it
 * stores the saved path in the session state and logs the line count. On failure it reports the
 * error through ActionItems.error.
 */
package io.github.alletro.session

import app.util.ActionItems
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 导出入口：读取全部日志并写到 Download/AlleTro/。 */
internal class LogExportJob {
    suspend fun run() {
        val lines = withContext(Dispatchers.IO) { SessionManager.logRepo.allLinesRaw() }
        // Export goes ahead if either the raw lines or logRepo.lines() has any content.
        if (lines.isEmpty() && SessionManager.logRepo.lines().isEmpty()) {
            SessionManager.log("LOG: 无日志可导出")
            return
        }
        withContext(Dispatchers.IO) { LogExporter(lines).run() }
            .onSuccess { path ->
                SessionManager.sessionState.value = SessionManager.sessionState.value.copy(lastExportPath = path)
                SessionManager.log("LOG: ✓ 日志已导出 $path（${lines.size} 行）")
            }
            .onFailure { throwable -> ActionItems.error("LOG: 导出失败 - ", throwable.message) }
    }
}
