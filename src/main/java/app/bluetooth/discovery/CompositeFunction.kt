/*
 * A one-argument function whose behaviour depends on mode. With 0 it checks that a string matches
 * BtPatterns.MAC_PATTERN and that the name the delegate returns for it contains a NAME_PATTERN
 * match. Otherwise it copies an Endpoint's fields into an EndpointInfo and returns the delegate's
 * Boolean verdict.
 */
package app.bluetooth.discovery

import app.carplay.discovery.Endpoint
import app.carplay.discovery.EndpointInfo

internal class CompositeFunction(
    private val mode: Int,
    private val delegate: (Any?) -> Any?
) : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? {
        if (mode == 0) {
            val address = obj as String
            // A string that does not match the pattern returns false without calling the delegate.
            if (!BtPatterns.MAC_PATTERN.matches(address)) return false
            // A null name is treated as "", so it passes only if NAME_PATTERN matches the empty
            // string.
            val name = delegate.invoke(address) as String? ?: ""
            return BtPatterns.NAME_PATTERN.containsMatchIn(name)
        } else {
            val target = obj as Endpoint
            @Suppress("UNCHECKED_CAST")
            val addresses = target.addresses as ArrayList<String>
            val crafted =
                EndpointInfo(
                    target.host,
                    target.port,
                    target.instance,
                    target.model,
                    target.targetHost,
                    addresses,
                )
            return delegate.invoke(crafted) as Boolean
        }
    }
}
