/*
 * Drives the music path end to end under Robolectric: a native session is started and awaited, a
 * shadowed media session is listed for MusicNotificationListener, and the test waits until
 * MusicBridge.state reflects it. Tests then check the music card, media keys, pause on disconnect,
 * resume on audio-ready and autoplay launches. Each test waits on posted work with waitFor. end()
 * resets the process-wide objects the tests change, so no setting or attached listener carries
 * into the next test.
 */
package io.github.alletro.carui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.view.KeyEvent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarScreenMusicTest {
    /**
     * Compose rule used only by the music card test, which renders MusicCard from
     * MusicBridge.state.
     */
    @get:Rule
    val rule = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun end() {
        // Autoplay and the default package are reset first, so the autoplay test's settings never
        // reach a later connection.
        CarUiSettings.updateAutoPlayOnConnect(false)
        CarUiSettings.updateDefaultMusicPackage("")
        MusicBridge.detach()
        // Stops any connection a test left open, so the next startNative begins from a stopped
        // core.
        RustCoreBridge.nativeStop()
        ShadowLooper.idleMainLooper()
    }

    /** A music app's media session shows on the music card once the car is connected; the car's next key skips it. */
    @Test
    fun mediaSessionTrackShowsOnTheMusicCardAndACarKeySkipsIt() {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        // The "{}" config and -1 are passed as they stand; the test only requires startNative to
        // report true before waiting for the connection.
        assertTrue(SessionManager.startNative("{}", -1))
        waitFor { SessionManager.isConnected() }
        // A music app posts its session; the system lists it for the notification listener.
        val controller = MediaSession(app, "player").controller
        // The shadow supplies the package, metadata and playback state that a real player would
        // publish through its session.
        shadowOf(controller).apply {
            setPackageName("com.netease.cloudmusic")
            setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "晴天")
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "周杰伦")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, 269_000L)
                    .build(),
            )
            // The actions advertise skip-next and play/pause, so the session offers the actions
            // the key test relies on.
            setPlaybackState(
                PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 1_000L, 1f)
                    .setActions(PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_PLAY_PAUSE).build(),
            )
        }
        // Listing the controller in MediaSessionManager's shadow is what the listener can discover
        // when it connects.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        // onListenerConnected is called directly on a created service; the wait below then expects
        // MusicBridge to have picked up the listed session.
        Robolectric.buildService(MusicNotificationListener::class.java).create().get().onListenerConnected()
        waitFor { MusicBridge.state.value.title == "晴天" }

        // Collecting the StateFlow as Compose state makes the card recompose whenever MusicBridge
        // publishes a new track.
        rule.setContent {
            val playing by MusicBridge.state.collectAsState()
            MusicCard(playing, Modifier)
        }
        // useUnmergedTree finds each text node even if the card merges its children's semantics.
        rule.onNodeWithText("晴天", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("周杰伦", useUnmergedTree = true).assertExists()

        // The key goes through the same listener the native core calls, so the whole key-handling
        // path is exercised.
        SessionManager.rustListener.onMediaKey(0xB5)
        // The list comes from the AudioManager shadow; the wait below checks that it gains a
        // KEYCODE_MEDIA_NEXT event.
        val keys = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        waitFor { keys.any { it.keyCode == KeyEvent.KEYCODE_MEDIA_NEXT } }
        ShadowLooper.idleMainLooper()
    }

    /** The car's disconnect pauses the playing app; the next connection's audio-ready report resumes it. */
    @Test
    fun disconnectPausesAndTheNextConnectionsAudioResumes() {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        waitFor { SessionManager.isConnected() }
        val controller = MediaSession(app, "player").controller
        shadowOf(controller).setPackageName("com.kugou.android")
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0L, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        Robolectric.buildService(MusicNotificationListener::class.java).create().get().onListenerConnected()
        waitFor { MusicBridge.state.value.packageName == "com.kugou.android" }

        // The transport shadow records the last action sent to the player, which both waits below
        // read.
        val transport = shadowOf(controller.transportControls)
        RustCoreBridge.nativeStop()
        waitFor { transport.lastPerformedAction == PlaybackState.ACTION_PAUSE }
        // The test sets the paused state itself, so the session afterwards reports paused, as a
        // player would after obeying the pause.
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0L, 1f).build())
        waitFor { !SessionManager.isActive() }

        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        waitFor { SessionManager.isConnected() }
        // The generation is one past latestGeneration as read now, e.g. 4 when the counter holds
        // 3, and the report carries audio_ready true.
        SessionManager.rustListener.onPipeline("""{"generation":${SessionManager.latestGeneration.get() + 1},"audio_ready":true}""")
        waitFor { transport.lastPerformedAction == PlaybackState.ACTION_PLAY }
    }

    /** With autoplay on, the car's audio-ready report launches the default music app once. */
    @Test
    fun audioReadyAutoplayLaunchesTheDefaultAppOnce() {
        val main = ComponentName("com.kugou.android", "com.kugou.android.Main")
        // Registering a launcher activity for the package gives the autoplay code an activity it
        // can resolve and start.
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        CarUiSettings.updateAutoPlayOnConnect(true)
        CarUiSettings.updateDefaultMusicPackage("com.kugou.android")
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        waitFor { SessionManager.isConnected() }
        Robolectric.buildService(MusicNotificationListener::class.java).create().get().onListenerConnected()

        // Same audio-ready report as the resume test; here it should trigger the autoplay launch.
        SessionManager.rustListener.onPipeline("""{"generation":${SessionManager.latestGeneration.get() + 1},"audio_ready":true}""")
        val launches = mutableListOf<ComponentName?>()
        waitFor {
            // generateSequence drains every started activity until the shadow returns null, so
            // each launch is recorded once.
            launches += generateSequence { shadowOf(app).nextStartedActivity }.map { it.component }
            main in launches
        }
        // The extra wait and second drain catch any launch made after the first; the assertion
        // then requires exactly one launch of that package.
        Thread.sleep(500)
        launches += generateSequence { shadowOf(app).nextStartedActivity }.map { it.component }
        assertEquals(listOf(main), launches.filter { it?.packageName == main.packageName })
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each pass so posted work runs; the
     * final assertTrue re-checks the condition once more.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }
}
