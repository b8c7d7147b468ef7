/*
 * Checks two decision rules in isolation, without a native session. The first is MusicBridge's
 * choice of one session from a list of shadowed controllers. The second is NavigationPcmGate's
 * segmentation of PCM buffers into start, pcm and stop calls on a sink. The session and chosen
 * helpers build shadowed controllers, hand them to MusicBridge.choose, and wait for its published
 * package.
 */
package io.github.alletro.carui

import android.app.Application
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarScreenRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun end() {
        // Detaches the listener attached by the choice test.
        MusicBridge.detach()
        ShadowLooper.idleMainLooper()
    }

    /** The music target: the preferred app first, then one playing with metadata, then one with a title, then any. */
    @Test
    fun musicTargetChoiceOrder() {
        // A listener is attached first; the choices below are made with it in place.
        MusicBridge.attach(Robolectric.buildService(MusicNotificationListener::class.java).create().get())
        val any = session("com.any.player", PlaybackState.STATE_PAUSED, null)
        val titled = session("com.titled.player", PlaybackState.STATE_PAUSED, "夜曲")
        val playing = session("com.playing.player", PlaybackState.STATE_PLAYING, "稻香")
        val preferred = session("com.preferred.player", PlaybackState.STATE_PAUSED, null)
        // Trace: the preferred session wins although it is paused and has no title; with the
        // preference cleared, the playing one wins; without it, the titled one; with neither, the
        // first in list order.
        MusicBridge.setDefaultPackage("com.preferred.player")
        chosen(listOf(any, titled, playing, preferred), "com.preferred.player")
        MusicBridge.setDefaultPackage("")
        chosen(listOf(any, titled, playing, preferred), "com.playing.player")
        chosen(listOf(any, titled, preferred), "com.titled.player")
        chosen(listOf(preferred, any), "com.preferred.player")
    }

    /** Navigation PCM: silence is held back (50 ms preroll) until sound starts a segment; 400 ms without sound ends it. */
    @Test
    fun navigationPcmGateSegmentsOnSound() {
        val events = mutableListOf<String>()
        val gate = NavigationPcmGate(object : NavigationPcmGate.Sink {
            override fun start() { events += "start" }
            override fun pcm(samples: ShortArray) { events += "pcm ${samples.size}" }
            override fun stop() { events += "stop" }
        })
        // Two silent buffers at 0 and 100 ms emit nothing; they are only held back.
        gate.accept(ShortArray(480), 0L)
        gate.accept(ShortArray(960), 100L)
        assertTrue(events.isEmpty())
        // The sound at 130 ms emits start, then only the 960-sample buffer from 100 ms, which lies
        // within the preroll; the 480 from 0 ms is dropped.
        gate.accept(ShortArray(100) { 1 }, 130L)
        // At 300 ms, 170 ms after the sound, silence still passes through inside the segment.
        gate.accept(ShortArray(200), 300L)
        // At 530 ms, exactly 400 ms after the last sound at 130 ms, the gate emits stop instead of
        // the samples.
        gate.accept(ShortArray(200), 530L)
        assertEquals(listOf("start", "pcm 960", "pcm 100", "pcm 200", "stop"), events)
    }

    /**
     * Builds a controller with a package, a playback state and, when title is non-null, title
     * metadata.
     */
    private fun session(pkg: String, state: Int, title: String?): MediaController =
        MediaSession(app, pkg).controller.also { controller ->
            shadowOf(controller).setPackageName(pkg)
            shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(state, 0L, 1f).build())
            if (title != null) {
                shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build())
            }
        }

    /**
     * Idles the looper first so earlier state changes have run, then polls up to 5 s because the
     * chosen package is published through the looper.
     */
    private fun chosen(sessions: List<MediaController>, expected: String) {
        ShadowLooper.idleMainLooper()
        MusicBridge.choose(sessions)
        val deadline = System.currentTimeMillis() + 5_000
        while (MusicBridge.state.value.packageName != expected && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals(expected, MusicBridge.state.value.packageName)
    }
}
