/*
 * Holds one discoverable window's token, the timeout to restore, the timeout it set, and its
 * cancellable timer.
 */
package app.bluetooth.discovery

import java.io.Closeable

data class Window(
        val token: String,
        val previousTimeout: Long,
        val seconds: Long,
        var timer: Closeable? = null
)
