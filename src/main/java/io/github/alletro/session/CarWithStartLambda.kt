/*
 * Starts the CarWith source for one connection attempt and keeps it tied to that attempt. Each
 * step after a call that may take time rechecks SessionManager.isCurrentAttempt, so a replaced
 * attempt stops early. The finally block stops CarWith only once the attempt has been superseded.
 * Cancellation propagates, and other failures are logged only while the attempt is still current.
 */
package io.github.alletro.session

import android.content.Context
import io.github.alletro.carui.CarUiCaster
import io.github.alletro.core.RustCoreBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class CarWithStartLambda(
    private val attempt: Long,
    private val context: Context,
) {
    /** 启动 CarWith 源端；结束时若本轮已不是当前轮次，发 CarWith stop 清理。 */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            CarUiCaster.releaseForCarWith()
            // Throws if the coroutine is already cancelled, so a cancelled job never goes on to
            // start the source.
            coroutineContext.ensureActive()
            if (SessionManager.isCurrentAttempt(attempt)) {
                SessionManager.log("CARWITH: 七路守候与接收服务就绪；启动源端 attempt=$attempt；独立保持至本轮连接结束")
                val t0 = System.currentTimeMillis()
                val readStage = SessionManager.startCarWithSource(attempt, context)
                if (SessionManager.isCurrentAttempt(attempt)) {
                    val version = runCatching {
                        val info = context.packageManager.getPackageInfo("com.miui.carlink", 0)
                        "${info.versionName}/${info.longVersionCode}"
                    }.getOrDefault("unknown")
                    SessionManager.log("CARWITH-START: attempt=$attempt version=$version $readStage")
                    // Fixed 6000 ms pause before waiting for readiness. The attempt is rechecked
                    // afterwards because it may be replaced during the wait, and t0 lets
                    // awaitReady measure from when the source was started.
                    delay(6000L)
                    if (SessionManager.isCurrentAttempt(attempt)) {
                        ReadyCallback.awaitReady(t0) { SessionManager.isCurrentAttempt(attempt) }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (SessionManager.isCurrentAttempt(attempt)) SessionManager.log("CARWITH: 源端准备失败：${e.message}")
        } finally {
            // 只有本轮已被替换时才停止 CarWith，当前轮次保持运行。
            if (!SessionManager.isCurrentAttempt(attempt)) RustCoreBridge.nativeStopCarWith(attempt)
        }
    }
}
