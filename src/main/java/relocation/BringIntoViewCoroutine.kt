/*
 * Queues a bring-into-view request on the node's scroll scope and suspends until its continuation
 * is resumed or cancelled. A pending entry whose rectangle neither contains nor lies inside the
 * new one is cancelled, together with every newer entry.
 */
package relocation

import androidx.compose.ui.geometry.Rect
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import ui.layout.Y_2

internal class BringIntoViewCoroutine(
    private val node: BringIntoViewModifier,
    private val bounds: Y_2,
    private val block: () -> Rect?
) {
    suspend operator fun invoke() {
        val scrollableContainer = node.scrollScope
        val localRect = BringIntoViewRequest(node, bounds, block)

        // A null rectangle ends the call without suspending or queuing.
        val boundsFromRequester = localRect() ?: return
        if (scrollableContainer.M0(boundsFromRequester, scrollableContainer.C)) return
        suspendCancellableCoroutine<Unit> { cont ->
            val request = p.h_2(localRect, cont)
            val queue = scrollableContainer.y
            // The rectangle is computed again inside the suspension, and a null result resumes at
            // once without queuing.
            val requestBounds = localRect()
            if (requestBounds == null) {
                cont.resume(Unit)
            } else {
                // Cancelling this caller removes its entry from the queue.
                cont.invokeOnCancellation { queue.a.remove(request) }
                val requests = queue.a
                // 从队尾往前找第一个完全包含本次区域的请求并插到它后面，都没有就插到队首
                run enqueue@{
                    // Take a new request of (0,0,10,10). An entry of (0,0,100,100) contains it, so
                    // the new request is inserted right after that entry. An entry of (2,2,5,5)
                    // lies inside it and is passed over. A disjoint (50,50,60,60) is cancelled
                    // along with every newer entry.
                    for (i in requests.size - 1 downTo 0) {
                        val otherBounds = requests[i].a.invoke() ?: continue
                        val intersection = requestBounds.intersect(otherBounds)
                        if (intersection == requestBounds) {
                            requests.add(i + 1, request)
                            return@enqueue
                        }
                        if (intersection != otherBounds) {
                            val cause = CancellationException("bringIntoView call interrupted by a newer, non-overlapping call")
                            for (j in requests.size - 1 downTo i) {
                                requests[j].b.cancel(cause)
                            }
                        }
                    }
                    requests.add(0, request)
                }
                if (!scrollableContainer.D_2) {
                    scrollableContainer.N0()
                }
            }
        }
    }
}
