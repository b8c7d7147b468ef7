/*
 * Exposes SystemClock.elapsedRealtime, milliseconds since boot including deep sleep, as a () ->
 * Long.
 */
package io.github.alletro.session

import android.os.SystemClock

object ElapsedRealtimeSupplier : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
