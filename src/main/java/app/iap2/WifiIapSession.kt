package app.iap2

import app.task.DispatchTask
import java.util.concurrent.ArrayBlockingQueue

internal class WifiIapSession(
    val sessionId: Long,
    deviceId: String,
    deviceName: String,
) {
    /**
     * Holds at most 64 pending frames.
     */
    val queue = ArrayBlockingQueue<Frame>(64)

    @Volatile
    var stopped = false

    val transport: Iap2LinkSession
    val readerThread: Thread

    init {
        transport = Iap2LinkSession(
            deviceId = deviceId,
            postLog = WifiIapCallback(this, 0),
            updateLive = LocationSettingsCallback(5),
            updateTrip = LocationSettingsCallback(6),
            localDeviceName = deviceName,
            startAudio = WifiIapCallback(this, 1),
            nowPlaying = NowPlayingCache::snapshot,
            onVehicleStatus = WifiIapCallback(this, 2),
        )
        readerThread = Thread(DispatchTask(14, this), "wifi-iap2-$sessionId").also {
            // Daemon, so it never keeps the process alive.
            it.isDaemon = true
        }
    }

    fun stop() {
        // Set first so status callbacks stop publishing before the global session is cleared. The
        // queue is then emptied, discarding unsent frames.
        stopped = true
        GlobalLock.clearIfCurrent(this)
        readerThread.interrupt()
        queue.clear()
    }
}
