/*
 * Logs IME-related window and input-method state for one display after taps, but only while debug
 * logging is on. tap sends a timestamp into a conflated channel, so only the newest pending tap is
 * kept. A single IO coroutine takes each tap and reads the display's IME policy once. It then
 * repeatedly runs a shell dump through Shizuku with a 7000 ms timeout, parses it into a snapshot
 * and logs a summary line. close cancels both the coroutine scope and the channel.
 */
package io.github.alletro.carui

import android.os.SystemClock
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.SpikeShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import shizuku.shell.ShizukuTools

internal class MapImeDiagnostics(private val mapDisplay: Int) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val taps = Channel<Long>(Channel.CONFLATED)

    init {
        scope.launch {
            for (tap in taps) {
                // Taps queued while logging is off are dropped.
                if (!SessionManager.debugLogEnabled) continue
                var sample = 0
                var latest = tap
                val policy = SpikeShell.readDisplayImePolicy(mapDisplay)
                do {
                    val result = ShizukuTools.execSuspend(DUMP, 7000L)
                    if (!isActive || !SessionManager.debugLogEnabled) break
                    val snapshot = MapImeSnapshot.parse(mapDisplay, result.out)
                    val now = SystemClock.elapsedRealtime()
                    SessionManager.log(buildString {
                        append("MAP-IME: tap=").append(tap).append(" sample=").append(sample)
                        append(" elapsedMs=").append(now - tap)
                        append(" mapDisplay=")
                        append(mapDisplay)
                        append(" imePolicy=").append(policy)
                        append(' ').append(snapshot.summary)
                    })
                    // A newer tap arriving mid-burst moves the sampling window forward without
                    // starting a fresh loop, and the log still reports the original tap.
                    latest = taps.tryReceive().getOrNull() ?: latest
                    val nextSample = sample + 1
                    val afterTap = now - latest
                    // Keep sampling shortly after the latest tap until the IME has shown up.
                    val burstCovered = afterTap < SAMPLE_BURST_MS && (nextSample < SAMPLE_COUNT || !snapshot.visible || afterTap < 1_000L)
                    if (!burstCovered) break
                    sample = nextSample
                    delay(SAMPLE_INTERVAL_MS)
                } while (isActive && SessionManager.debugLogEnabled)
            }
        }
    }

    fun tap() {
        if (SessionManager.debugLogEnabled) taps.trySend(SystemClock.elapsedRealtime())
    }

    fun close() {
        scope.cancel()
        taps.cancel()
    }

    private companion object {
        const val SAMPLE_BURST_MS = 5_000L
        const val SAMPLE_INTERVAL_MS = 1_000L
        const val SAMPLE_COUNT = 2
        val DUMP = "dumpsys -t 2 window displays | grep -E 'Display: mDisplayId=|mCurrentFocus=|mImeInputTarget=|mInputMethodTarget='\necho '#IMMS'\ndumpsys -t 2 input_method | grep -E '^[[:space:]]*(mCurClient|mCurId|mCurImeId|mCurMethodId|mSelectedImeId|mShowRequested|mInputShown)='\necho '#WINDOWS'\ndumpsys -t 2 window windows | grep -E 'Window #[0-9]+ Window\\{|mDisplayId=|ty=(INPUT_METHOD|2011)|isVisible='"
    }
}
