/*
 * Does nothing unless node and node.node are both attached. Otherwise it passes the result of
 * s0.f_2.u(node) and the rect block to bringChildIntoView on the handler chosen below.
 */
package relocation

import androidx.compose.ui.geometry.Rect

internal class PropagateRequestCoroutine(
    private val node: BringIntoViewModifier,
    private val block: () -> Rect?
) {
    suspend operator fun invoke() {
        if (!node.isAttached) return
        // 沿祖先节点找最近的处理者，找不到就用默认的 BringIntoViewRequester
        val nearestRequester = if (node.node.isAttached) {
            val r = s0.f_2.j(node, BringIntoViewModifier.TraverseKey) as BringIntoViewHandler?
            r ?: BringIntoViewRequester(node)
        } else {
            null
        }

        if (nearestRequester == null) return
        val bounds = s0.f_2.u(node)
        nearestRequester.bringChildIntoView(bounds, block)
    }
}
