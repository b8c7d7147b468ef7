/*
 * Exposes SystemClock.elapsedRealtime() as a plain function value, with one shared instance in
 * ELAPSED_REALTIME.
 */
package app.carplay.discovery

import android.os.SystemClock

class ElapsedRealtimeSupplier() : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()

    companion object {
        val ELAPSED_REALTIME = ElapsedRealtimeSupplier()
    }
}
