package io.github.alletro.carui

import android.app.Application
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.media.MediaCodec
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec

/** The device's encoder gives its input surface (Robolectric's MediaCodec shadow has none). */
@Implements(MediaCodec::class)
class CarScreenCodecShadow : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarScreenCodecShadow::class])
class CarScreenCasterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun end() {
        RustCoreBridge.nativeStop()
        waitFor { !CarUiCaster.running }
        ShadowLooper.idleMainLooper()
    }

    /** The native core reports connected: the caster runs the home encoder and a car-sized display; the session's end stops it. */
    @Test
    fun connectedStartsTheCasterAndTheEndStopsIt() {
        assertTrue(SessionManager.startNative("{}", -1))
        waitFor { SessionManager.sessionState.value.recentLogs.any { "CARUI: 投屏开始 1920x1080@60" in it } }
        assertTrue(CarUiCaster.running)
        val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(CarUiCaster.displayId)
        val size = Point().also { display.getRealSize(it) }
        assertEquals(Point(1920, 1080), size)
        assertEquals(CarUiCaster.plan.rate, CarUiCaster.DPI)
        RustCoreBridge.nativeStop()
        waitFor { !CarUiCaster.running }
        assertNull(app.getSystemService(DisplayManager::class.java)!!.getDisplay(display.displayId))
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }
}
