package io.github.alletro.session

/** CarWith 源端启动稳定后：仍是本轮时，记下 7240 监听表与 CarWith 自 [startedAt] 起的系统日志。 */
internal object ReadyCallback {
    suspend fun awaitReady(startedAt: Long, isCurrent: () -> Boolean) {
        DiagnosticsCollector.collectPortDiagnostics(startedAt) { line ->
            if (isCurrent()) SessionManager.log("CARWITH-DIAG: $line")
        }
    }
}
