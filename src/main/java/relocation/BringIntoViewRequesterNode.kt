/*
 * Keeps this node in registry.requesters while it is attached. onAttach removes the node before
 * adding it, so reattaching does not add a second copy, and a null registry makes both hooks do
 * nothing.
 */
package relocation

import androidx.compose.ui.Modifier

internal class BringIntoViewRequesterNode : Modifier.Node() {
    var registry: RequesterRegistry? = null

    override val shouldAutoInvalidate: Boolean
        get() = false

    override fun onAttach() {
        registry?.requesters?.remove(this)
        registry?.requesters?.add(this)
    }

    override fun onDetach() {
        registry?.requesters?.remove(this)
    }
}
