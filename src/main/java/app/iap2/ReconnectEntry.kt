/*
 * Holds two nullable Ints and two Sets, each defaulting to null or empty.
 */
package app.iap2

data class Entry(
    val succeeded: Int? = null, val silent: Set<Any> = emptySet(),
    val rejected: Set<Any> = emptySet(), val lastDisconnected: Int? = null,
)
