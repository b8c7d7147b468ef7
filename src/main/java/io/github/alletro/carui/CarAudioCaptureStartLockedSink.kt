/*
 * Forwards navigation PCM segments to the native core on behalf of one capture pump. Each callback
 * locks the CarAudioCapture object and acts only while that pump is still the current one and
 * live. Late calls from a replaced or stopped pump are therefore dropped.
 */
package io.github.alletro.carui

import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager

// Forwards navigation PCM to the native core while the given pump is still the active, live one.
class CarAudioCaptureStartLockedSink(private val current: CarAudioCapture.Pump) : NavigationPcmGate.Sink {
    override fun pcm(samples: ShortArray) {
        synchronized(CarAudioCapture) {
            if (CarAudioCapture.pump === current && current.live.get()) {
                // Samples are pushed as 48000 Hz with two channels, the same format start passes
                // to the native core.
                RustCoreBridge.nativePushNavigationAudioPcm(samples, 48000, 2)
            }
        }
    }

    override fun stop() {
        synchronized(CarAudioCapture) {
            if (CarAudioCapture.pump === current && current.live.get()) {
                RustCoreBridge.nativeStopNavigationAudio()
                SessionManager.log("CARUI-NAV-AUDIO: segment stop; navigation tail/unduck handled by output lifecycle")
            }
        }
    }

    override fun start() {
        synchronized(CarAudioCapture) {
            if (CarAudioCapture.pump === current && current.live.get()) {
                RustCoreBridge.nativeStartNavigationAudio(48000, 2)
                SessionManager.log("CARUI-NAV-AUDIO: segment start source=map-uid; requesting independent navigation output")
            }
        }
    }
}
