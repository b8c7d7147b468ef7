/*
 * Sits between one engine instance and the shared target listener, so a replaced engine cannot
 * keep driving the target. Gated events run only if gate.postIfCurrent accepts this listener's
 * owner. Rejected state changes are counted and logged a limited number of times. Other rejected
 * events are dropped silently.
 */
package io.github.alletro.session

import io.github.alletro.core.RustCoreBridge
import java.util.concurrent.atomic.AtomicInteger

/**
 * Wraps an engine [RustCoreBridge.EventListener] and hands most callbacks to [target] through
 * [gate] for [owner]. Log lines, reopen attempts, iAP2 stop and the end-of-call microphone
 * event are forwarded directly.
 */
internal class EngineEventListener(
    private val gate: TokenGuard,
    private val owner: Long,
    private val target: RustCoreBridge.EventListener,
) : RustCoreBridge.EventListener {
    /**
     * Counts every rejected onState for the lifetime of this listener and is never reset, so only
     * the first STALE_STATE_LOG_LIMIT rejections produce a log line.
     */
    private val ignoredStates = AtomicInteger()

    /**
     * The Boolean from postIfCurrent is ignored here, so gated events other than onState leave no
     * trace when refused.
     */
    private fun deliver(action: () -> Unit) {
        gate.postIfCurrent(owner, action)
    }

    override fun onState(state: String, detail: String?) {
        // The counter is incremented only when the post was refused, because of short-circuit
        // evaluation. For example, the ninth refused state raises it to 9, which exceeds 8, so
        // nothing is logged.
        if (!gate.postIfCurrent(owner) { target.onState(state, detail) } &&
            ignoredStates.incrementAndGet() <= STALE_STATE_LOG_LIMIT
        ) {
            // currentId is read inside a block synchronized on the gate object, and is used only
            // for the log line.
            val current = synchronized(gate) { gate.currentId }
            // This log goes straight to target instead of through the gate, otherwise it would be
            // dropped for the same stale owner.
            target.onLog("CORE-CALLBACK: 忽略旧引擎状态 owner=$owner current=$current state=$state")
        }
    }

    override fun onPipeline(json: String) = deliver { target.onPipeline(json) }

    /**
     * onLog, onCarWithReopen and onIap2Stop call target without consulting the gate, so they still
     * arrive after this engine's owner has been superseded.
     */
    override fun onLog(line: String) {
        target.onLog(line)
    }

    override fun onVoiceAssistant() = deliver { target.onVoiceAssistant() }

    override fun onCarWithNavigation(token: Long, json: String) =
        deliver { target.onCarWithNavigation(token, json) }

    override fun onCarWithReopen(attempt: Long) {
        target.onCarWithReopen(attempt)
    }

    override fun onForceKeyFrame() = deliver { target.onForceKeyFrame() }

    override fun onVideoCapabilities(hevcAllowed: Boolean) =
        deliver { target.onVideoCapabilities(hevcAllowed) }

    override fun onDisplaySize(width: Int, height: Int) = deliver { target.onDisplaySize(width, height) }

    override fun onDisplayLayout(
        width: Int,
        height: Int,
        viewX: Int,
        viewY: Int,
        viewWidth: Int,
        viewHeight: Int,
        safeX: Int,
        safeY: Int,
        safeWidth: Int,
        safeHeight: Int,
        drawOutside: Boolean,
    ) = deliver {
        target.onDisplayLayout(
            width,
            height,
            viewX,
            viewY,
            viewWidth,
            viewHeight,
            safeX,
            safeY,
            safeWidth,
            safeHeight,
            drawOutside,
        )
    }

    override fun onMediaKey(usage: Int) = deliver { target.onMediaKey(usage) }

    override fun onStats(fps: Int, frames: Long, kbps: Long, audioPlaying: Boolean, ducking: Boolean) =
        deliver { target.onStats(fps, frames, kbps, audioPlaying, ducking) }

    override fun onIap2Start(id: Long, deviceId: String, deviceName: String) =
        deliver { target.onIap2Start(id, deviceId, deviceName) }

    override fun onIap2Stop(id: Long) {
        target.onIap2Stop(id)
    }

    override fun onIap2Bytes(id: Long, bytes: ByteArray) = deliver { target.onIap2Bytes(id, bytes) }

    /**
     * This owner parameter shadows the class property. target receives the callback's owner, while
     * deliver still checks the gate against the property.
     */
    override fun onMicrophonePcm(
        owner: Long,
        token: Long,
        pcm: ByteArray,
        rate: Int,
        end: Boolean,
    ) {
        if (end) {
            // The end marker bypasses the gate and reaches the target immediately.
            target.onMicrophonePcm(owner, token, pcm, rate, true)
        } else {
            deliver { target.onMicrophonePcm(owner, token, pcm, rate, false) }
        }
    }

    override fun onNightMode(night: Boolean) = deliver { target.onNightMode(night) }

    /**
     * STALE_STATE_LOG_LIMIT is compared against the counter after it is incremented, so states 1
     * through 8 are logged.
     */
    companion object {
        // Ignored stale states are logged at most this many times.
        private const val STALE_STATE_LOG_LIMIT = 8
    }
}
