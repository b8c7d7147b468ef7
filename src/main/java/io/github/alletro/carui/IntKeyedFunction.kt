/*
 * Wraps an int and a mode as a one-argument function: mode 0 passes both to drawSignalBars, other
 * modes return an adjusted ReconnectEntry.
 */
package io.github.alletro.carui

import d0.d_2
import app.iap2.ReconnectEntry

internal class IntKeyedFunction(
    val value: Int,
    private val mode: Int
) : (Any?) -> Any? {

    override fun invoke(other: Any?): Any? = when (mode) {
        0 -> drawSignalBars(value, other as d_2)
        1 -> ReconnectEntry(value, (other as ReconnectEntry).silent - value, other.rejected - value)
        2 -> {
            val entry = other as ReconnectEntry
            // If succeeded already equals value the entry is returned as is; otherwise value moves
            // from rejected to silent, e.g. value 2 turns 5/3 into 7/1.
            if (entry.succeeded == value) entry else entry.copy(
                silent = entry.silent + value,
                rejected = entry.rejected - value
            )
        }
        else -> (other as ReconnectEntry).copy(lastDisconnected = value)
    }
}
