/*
 * processRequests calls q1.b_2.n with each registered requester and the same rect, one after
 * another in list order.
 */
package relocation

import androidx.compose.runtime.collection.mutableVectorOf
import androidx.compose.ui.geometry.Rect

/** 维护所有已挂载的 BringIntoViewRequesterNode 列表 */
internal class RequesterRegistry {
    val requesters = mutableVectorOf<BringIntoViewRequesterNode>()

    suspend fun processRequests(rect: Rect) {
        requesters.forEach { requester ->
            q1.b_2.n(requester, rect)
        }
    }
}
