/*
 * Holds one Wi-Fi iAP2 connection: a bounded byte queue, a link session wired to WifiIapCallback
 * in its three modes, and a daemon reader thread that this constructor creates but does not start.
 * GlobalLock decides which session is current.
 */
package app.iap2

import app.navigation.NavigationCue
import app.task.DispatchTask
import io.github.alletro.session.SessionManager
import java.util.concurrent.ArrayBlockingQueue
import kotlinx.coroutines.flow.MutableStateFlow

internal class WifiIapSession(
    val sessionId: Long,
    deviceId: String,
    deviceName: String,
) {
    val queue = ArrayBlockingQueue<ByteArray>(64)

    @Volatile
    var stopped = false

    val transport: Iap2LinkSession
    val readerThread: Thread

    init {
        transport = Iap2LinkSession(
            deviceId = deviceId,
            logSink = WifiIapCallback(this, 0),
            authFlagSupplier = { PlatformProbe(5)() as Boolean? },
            vehicleStateSupplier = { PlatformProbe(6)() as NavigationCue? },
            deviceName = deviceName,
            mediaPacketSender = WifiIapCallback(this, 1),
            nowPlayingSource = NowPlayingCache::currentSnapshot,
            vehicleDataSender = WifiIapCallback(this, 2),
        )
        readerThread = Thread(DispatchTask(14, this), "wifi-iap2-$sessionId").also {
            it.isDaemon = true
        }
    }

    fun stop() {
        stopped = true
        // Because stopped is set before the lock is taken, any status callback that checks
        // afterwards drops its value.
        synchronized(GlobalLock.lock) {
            // The car's route-guidance subscription ends with its session, if it is still the current one.
            if (GlobalLock.activeSession === this) SessionManager.navigationEnabled = false
            GlobalLock.clearIfCurrent(this)
        }
        // Interrupting wakes the reader thread if it is blocked in an interruptible call, and
        // clearing drops any queued bytes.
        readerThread.interrupt()
        queue.clear()
    }
}

/**
 * The one current Wi-Fi iAP2 session (set by RustListener under lock) and the vehicle status it
 * last published.
 */
internal object GlobalLock {
    val lock = Any()

    @Volatile
    var activeSession: WifiIapSession? = null

    val vehicleStatus = MutableStateFlow<Iap2VehicleStatus?>(null)

    /**
     * Compares by identity, so an older session stopping never clears a newer one.
     */
    fun clearIfCurrent(session: WifiIapSession) {
        synchronized(lock) {
            if (activeSession === session) activeSession = null
        }
    }
}
