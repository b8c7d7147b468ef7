package io.github.alletro.carui

import android.app.Application
import android.graphics.Point
import android.hardware.display.DisplayManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarScreenCasterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun end() {
        RustCoreBridge.nativeStop()
        waitFor { !CarUiCaster.running }
        ShadowLooper.idleMainLooper()
    }

    /** The native core reports connected: the caster runs the home encoder and a car-sized display, takes console keys; the session's end stops it. */
    @Test
    fun connectedStartsTheCasterAndTheEndStopsIt() {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        waitFor { SessionManager.sessionState.value.recentLogs.any { "CARUI: 投屏" in it } }
        val plan = CarUiCaster.plan
        assertTrue(SessionManager.sessionState.value.recentLogs.any { "CARUI: 投屏开始 ${plan.width}x${plan.height}@${plan.fps}" in it })
        assertTrue(CarUiCaster.running)
        val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(CarUiCaster.displayId)
        val size = Point().also { display.getRealSize(it) }
        assertEquals(Point(plan.width, plan.height), size)
        assertEquals(CarUiCaster.plan.rate, CarUiCaster.DPI)
        // The car's console BACK key goes to the car display through the Shizuku shell, which is not running here.
        SessionManager.rustListener.onMediaKey(196609)
        waitFor { SessionManager.sessionState.value.recentLogs.any { "CARUI: 控制键 BACK → ERR 未连接" in it } }
        RustCoreBridge.nativeStop()
        waitFor { !CarUiCaster.running }
        assertNull(app.getSystemService(DisplayManager::class.java)!!.getDisplay(display.displayId))
    }

    /** Connected: the car home screen the caster launched shows on the car display, and the car's touch on its 设置 dock button opens the settings page. */
    @Test
    fun connectedShowsTheCarHomeScreenOnTheCarDisplayAndTheCarsTouchReachesIt() {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        waitFor { CarUiCaster.running }
        val home = CarScreenSystem.startCarHome(app)
        assertEquals(CarUiCaster.displayId, home.get().display?.displayId)
        rule.onNodeWithText("连接音乐").assertExists()
        rule.onNodeWithText("听点喜欢的").assertExists()
        val settings = rule.onNodeWithContentDescription("设置").fetchSemanticsNode().boundsInRoot.center
        assertTrue(CarScreenTouch.touch(0, settings.x.toInt(), settings.y.toInt()))
        assertTrue(CarScreenTouch.touch(1, settings.x.toInt(), settings.y.toInt()))
        ShadowLooper.idleMainLooper()
        rule.onNodeWithText("默认地图").assertExists()
        home.pause().stop().destroy()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue("timed out: ${SessionManager.sessionState.value.recentLogs.takeLast(8)}", condition())
    }
}
