/*
 * Holds a size, nullable byte-array chunks, a start time and a mutable byte count.
 */
package app.navigation

internal data class Transfer(val size: Int, val chunks: Array<ByteArray?>, val started: Long, var bytes: Int = 0)
