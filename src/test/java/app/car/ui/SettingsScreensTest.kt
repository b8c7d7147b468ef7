package app.car.ui

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.prefs.SettingsStore
import io.github.alletro.session.SessionManager
import io.github.alletro.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Does AlleTroApp's part that the settings need (AlleTroApp does not compile yet: MusicBridge). */
class SettingsTestApp : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        SettingsStore.prefs = getSharedPreferences("alletro_settings", MODE_PRIVATE)
        SessionManager.attach(this)
    }
}

/** The settings categories, driven from MainActivity as a user taps through them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SettingsTestApp::class)
class SettingsScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val prefs
        get() = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("alletro_settings", Context.MODE_PRIVATE)

    @After
    fun idle() = ShadowLooper.idleMainLooper()

    private fun open(category: String) {
        rule.onNode(hasText("设置") and isSelectable()).performClick()
        rule.onNodeWithText(category).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun displaySettingsAreSaved() {
        open("画面与声音")
        rule.onNodeWithText("1920").performTextReplacement("1280")
        tap("30 fps")
        tap("H.264")
        tap("PCM")
        tap("画面资源联动（实验）")
        rule.waitForIdle()
        assertEquals(1280, prefs.getInt("video_width", 0))
        assertEquals(30, prefs.getInt("video_fps", 0))
        assertEquals("h264", prefs.getString("video_codec", null))
        assertEquals("pcm", prefs.getString("audio_codec", null))
        assertEquals(true, prefs.getBoolean("screen_resource_lifecycle", false))
        tap("恢复默认")
        rule.waitForIdle()
        assertEquals(1920, prefs.getInt("video_width", 0))
    }
}
