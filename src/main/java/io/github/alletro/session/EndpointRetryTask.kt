/*
 * Connects to one media entry of an endpoint and counts calls in a shared int reference. With that
 * counter, the first call overall gets 2500 ms and every later call 1200 ms, for example calls 1,
 * 2, 3 use 2500, 1200, 1200.
 */
package io.github.alletro.session

import android.content.Context
import kotlin.jvm.internal.Ref
import app.carplay.discovery.EndpointInfo

class EndpointRetryTask(
    private val retryCounter: Ref.IntRef,
    private val context: Context,
    private val endpoint: EndpointInfo
) : suspend (MediaEntry) -> Any? {
    override suspend fun invoke(item: MediaEntry): Any? {
        retryCounter.element += 1
        // 第一次尝试给更长的超时
        return SessionManager.connectEndpoint(
            context,
            endpoint,
            item.address,
            item.port,
            if (retryCounter.element == 1) 2_500 else 1_200
        )
    }
}
