/*
 * Guards one call sequence on a saved Wi-Fi network and lets it be undone. tryConnect checks its
 * preconditions, calls connector with false for an autojoin network while keeping a job that calls
 * it with true, and then rechecks the caller's conditions. A failed recheck or an exception goes
 * through cancel, which runs that job.
 */
package app.carplay.discovery

import io.github.alletro.spike.SelectionCallable
import io.github.alletro.spike.WifiBinderSupplier
import io.github.alletro.spike.WifiSupplier

class ConnectAttempt {
    private var connecting = false
    var cancelled: Boolean = false
        private set
    /**
     * This undo job is set only for autojoin networks, and cancel runs it once and then clears it.
     */
    private var pendingJob: Runnable? = null

    fun cancel() {
        cancelled = true
        pendingJob?.run()
        pendingJob = null
    }

    fun tryConnect(
        targetSsid: String,
        enabled: SelectionCallable<Boolean>,
        savedNetworkSupplier: WifiBinderSupplier<SavedNetwork?>,
        shouldConnect: (SavedNetwork) -> Boolean,
        connector: (SavedNetwork, Boolean) -> Unit,
        stillEnabled: WifiSupplier<Boolean>,
        onSuccess: WifiSupplier<Any>
    ): Boolean {
        if (cancelled || connecting || targetSsid.isBlank() || !enabled()) {
            return false
        }
        val saved = savedNetworkSupplier()
            .takeUnless { candidate ->
                candidate == null || candidate.id < 0
                        || candidate.ssid.isBlank()
                        || candidate.ssid == targetSsid
            }
            ?: return false
        // This flag is never reset, so an instance gets past the guards at most once.
        connecting = true
        try {
            if (saved.autojoin) {
                pendingJob = Runnable { connector(saved, true) }
                connector(saved, false)
            }
            if (!enabled() || !shouldConnect(saved)) {
                cancel()
                return false
            }
            if (!stillEnabled()) {
                cancel()
                return false
            }
            onSuccess()
            return true
        } catch (exception: Exception) {
            // runCatching keeps a failure inside cancel from hiding the original exception.
            runCatching { cancel() }
            throw exception
        }
    }
}
