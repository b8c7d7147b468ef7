/*
 * Opens the control socket for one endpoint on that endpoint's fixed network and reports the
 * outcome in the session log. The fd is stored in attemptRef as soon as openControlSocket returns,
 * before anything is logged. A success logs the tag, retry count, network and elapsed time. A
 * failure logs the exception class, its message and a network diagnosis from describeNetwork, and
 * the method then returns null instead of throwing. Cancellation is the one exception that
 * propagates.
 */
package io.github.alletro.session

import android.content.Context
import android.net.Network
import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import app.carplay.discovery.EndpointInfo
import kotlin.jvm.internal.Ref

class NetworkConnectLambda(
    private val session: EndpointInfo,
    private val tag: String,
    private val retryCount: Int,
    private val timeoutMs: Int,
    val attemptRef: Ref.ObjectRef<Int?>,
    private val appContext: Context,
) {
    /** 在固定网络上建立控制 socket，fd 写入 [attemptRef] 并记日志；失败返回 null。 */
    suspend operator fun invoke(scope: CoroutineScope): Int? {
        val retryStart = SystemClock.elapsedRealtime()
        // runCatching also catches cancellation here; it is rethrown below rather than
        // logged as a failure.
        val result = runCatching {
            SessionManager.openControlSocket(
                retryCount,
                timeoutMs,
                tag,
                session,
            ).also { attemptRef.element = it }
        }
        result.onSuccess { fd ->
            val t = SessionManager.appLogNow()
            val net = session.network
            // Elapsed time uses the monotonic elapsedRealtime clock, so wall-clock changes cannot
            // skew it; a start at 1000 and a success at 1350 logs 350ms.
            val e = SystemClock.elapsedRealtime() - retryStart
            SessionManager.log(
                buildString {
                    append("NET +").append(t)
                    append("ms ✓ ").append(tag).append(":").append(retryCount)
                    append(" 已连通（固定网络 #").append(net)
                    append("，耗时 ").append(e)
                    append("ms，fd=").append(fd).append("）")
                },
            )
        }
        result.exceptionOrNull()?.let { error ->
            if (error is CancellationException) throw error
            val net = session.network
            val simpleName = error.javaClass.simpleName
            val message = error.message
            val network = session.network as Network
            // The diagnosis is taken at failure time, so the log shows the network's state when
            // the socket could not be opened.
            val diagnosis = SessionManager.describeNetwork(appContext, network)
            SessionManager.log(
                buildString {
                    append("NET: 控制 socket 失败 network=#").append(net)
                    append(" ").append(tag).append(":").append(retryCount)
                    append(" ").append(simpleName).append(": ")
                    append(message).append("；")
                    append(diagnosis)
                },
            )
        }
        // Holds the fd from openControlSocket on success, and null after any non-cancellation
        // failure.
        return result.getOrNull()
    }
}
