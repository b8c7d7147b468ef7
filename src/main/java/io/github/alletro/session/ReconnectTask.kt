/*
 * Performs one scheduled retry: it logs the retry number out of five and waits the delay. It then
 * starts a connection with reason "retry" only if the attempt is unchanged, the manager is not
 * stopped, auto-reconnect is allowed and no connection is in progress.
 */
package io.github.alletro.session

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ReconnectTask(
    private val name: String,
    private val delayMs: Long,
    private val retry: Retry,
    private val expectedSession: Long,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SessionManager.log("RECONNECT: ${name}——${delayMs}ms 后重试（${retry.number}/5）")
        delay(delayMs)
        if (SessionManager.currentAttempt != expectedSession || SessionManager.stopped) return
        if (SessionManager.canAutoReconnect() && !SessionManager.isConnecting()) {
            SessionManager.startConnection(context, "retry", 4)
        }
    }
}
