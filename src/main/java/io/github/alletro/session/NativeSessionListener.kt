/*
 * Gives each native session its own listener. Every event except video capabilities is forwarded
 * unchanged to the shared SessionManager.rustListener. The listener keeps the attempt, endpoint
 * and video generation it was built for. onVideoCapabilities checks them against SessionManager's
 * current values and drops reports from a session that has since been replaced. A stale native
 * session therefore cannot overwrite the HEVC flag held in SettingsStore.videoCapabilities.
 */
package io.github.alletro.session

import app.carplay.discovery.EndpointInfo
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager.currentVideoGeneration
import io.github.alletro.session.SessionManager.log
import io.github.alletro.session.SessionManager.running
import io.github.alletro.session.SessionManager.rustListener
import app.prefs.SettingsStore

class NativeSessionListener(
        private val attempt: Long,
        private val sockets: EndpointInfo,
        private val videoGeneration: Long,
    ) : RustCoreBridge.EventListener {
        /**
         * Read once at construction, so a later reassignment of SessionManager.rustListener does
         * not redirect events from this instance.
         */
        private val delegate = rustListener

        override fun onLog(line: String) = delegate.onLog(line)
        override fun onState(state: String, detail: String?) = delegate.onState(state, detail)
        override fun onStats(fps: Int, frames: Long, kbps: Long, audioPlaying: Boolean, ducking: Boolean) =
            delegate.onStats(fps, frames, kbps, audioPlaying, ducking)
        override fun onForceKeyFrame() = delegate.onForceKeyFrame()
        override fun onCarWithReopen(attempt: Long) = delegate.onCarWithReopen(attempt)
        override fun onVoiceAssistant() = delegate.onVoiceAssistant()
        override fun onCarWithNavigation(token: Long, json: String) =
            delegate.onCarWithNavigation(token, json)
        override fun onMediaKey(usage: Int) = delegate.onMediaKey(usage)
        override fun onDisplaySize(width: Int, height: Int) = delegate.onDisplaySize(width, height)
        override fun onIap2Start(id: Long, deviceId: String, deviceName: String) =
            delegate.onIap2Start(id, deviceId, deviceName)
        override fun onIap2Bytes(id: Long, bytes: ByteArray) = delegate.onIap2Bytes(id, bytes)
        override fun onIap2Stop(id: Long) = delegate.onIap2Stop(id)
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
        ) = delegate.onDisplayLayout(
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
        override fun onMicrophonePcm(owner: Long, token: Long, pcm: ByteArray, rate: Int, end: Boolean) =
            delegate.onMicrophonePcm(owner, token, pcm, rate, end)
        override fun onNightMode(night: Boolean) = delegate.onNightMode(night)

        /**
         * Not forwarded to the delegate; this is the only event this listener handles itself.
         */
        override fun onVideoCapabilities(hevcAllowed: Boolean) {
            // Only the session and video generation this listener was created for may record capabilities.
            val reservedVideoGeneration = videoGeneration
            // All four must hold: the manager is running, its attempt equals this listener's
            // attempt, its endpoint is the very same EndpointInfo object (identity, not equality),
            // and the current video generation still equals the reserved one.
            if (!running.get() || SessionManager.attempt != attempt ||
                SessionManager.endpoint !== sockets || currentVideoGeneration.get() != reservedVideoGeneration
            ) return
            SettingsStore.videoCapabilities.run {
                // The stored generation is checked again under the capabilities object's lock, so
                // the check and the write happen together for other holders of that lock. If the
                // generation has moved on, nothing is written and the log line below is skipped
                // too.
                synchronized(this) {
                    if (generation != reservedVideoGeneration) return
                    this.hevcAllowed = hevcAllowed
                }
            }
            log("VIDEO: receiver HEVC allowed=$hevcAllowed preference=${SettingsStore.videoCodec}")
        }

        override fun onPipeline(json: String) = delegate.onPipeline(json)
    }
