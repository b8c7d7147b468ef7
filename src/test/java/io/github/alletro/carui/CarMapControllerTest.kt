/*
 * Checks that a map-card tap with no map app installed is refused: MapController is initialised
 * with a SpikeCaster, asked twice to enter the map, and the session log is polled for one refusal
 * line per request before the test checks that map mode stays off.
 */
package io.github.alletro.carui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.SpikeCaster
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The fullscreen map switch as a map-card tap asks for it. */
@RunWith(RobolectricTestRunner::class)
class CarMapControllerTest {
    /**
     * Counts all matching lines in the session log, so the count rises by one per heard request.
     */
    private fun refusals() = SessionManager.sessionState.value.recentLogs
        .count { it.endsWith("CARUI-MAP: 请在手机安装高德地图或百度地图") }

    @Test
    fun withoutAMapAppTheTapStaysOnTheHomeStreamAndTheNextTapIsHeardAgain() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking { MapController.init(context, SpikeCaster(1920, 720, 30)) }
        for (expected in 1..2) {
            MapController.requestEnter()
            val deadline = System.currentTimeMillis() + 5_000
            // Polls for up to 5 s because the refusal may be logged after requestEnter returns; on
            // the second pass it waits for two lines, which shows the repeat tap was heard.
            while (refusals() < expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals(expected, refusals())
        }
        assertFalse(MapController.getMapActive())
        // Not in the map, so the car's touches are left to the home screen.
        assertFalse(MapController.onTouch(0, 200, 10))
        runBlocking { MapController.stop() }
    }
}
