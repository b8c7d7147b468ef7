/*
 * Checks which navigation cue the program reports by invoking PlatformProbe(6) after feeding each
 * source in turn. Setup connects a native session started with "{}", turns navigation on and
 * clears the CarWith token cache. Teardown stops the HUD link and the native core, then waits
 * until running clears. The first test posts and removes map-app notifications and checks the
 * parsed cue. The second stacks HUD-link guidance and CarWith navigation over a notification to
 * show which source wins, then turns navigation off.
 */
package app.navigation

import android.app.Application
import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import app.iap2.PlatformProbe
import io.github.alletro.carui.MusicNotificationListener
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Where the car's navigation cue comes from: the map app's notification, its HUD link, CarWith. */
@RunWith(RobolectricTestRunner::class)
class NavigationCueSourceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The listener is created through Robolectric's service controller so its lifecycle has run;
     * the tests call its notification callbacks directly instead of the system posting them.
     */
    private val listener = Robolectric.buildService(MusicNotificationListener::class.java).create().get()

    @Before
    fun connectCar() {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        await { SessionManager.isConnected() }
        // Needed for any cue to appear: cueSourceOrder shows that with this flag false the probe
        // returns null.
        SessionManager.navigationEnabled = true
        // A token of 0 means none is issued, so CarWith cannot outrank the notification or the HUD
        // link until a test issues one.
        synchronized(NavigationStateEncoder.cache) { NavigationStateEncoder.cache.token = 0L }
        // What the session's end posts (the core's thread, the main looper) settles before the next test.
        var last: String? = null
        // Stops once two reads taken 100 ms apart see the same last log line.
        while (SessionManager.sessionState.value.recentLogs.lastOrNull() != last) {
            last = SessionManager.sessionState.value.recentLogs.lastOrNull()
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
    }

    @After
    fun endSession() {
        HudLinkHost.stop()
        ShadowLooper.idleMainLooper()
        RustCoreBridge.nativeStop()
        // Polls up to 250 times, 20 ms apart, so it gives up after about 5 s.
        await { !SessionManager.running.get() }
        SessionManager.navigationEnabled = false
        synchronized(NavigationStateEncoder.cache) { NavigationStateEncoder.cache.token = 0L }
    }

    @Test
    fun mapNotificationBecomesTheCue() {
        // "500米后左转" gives maneuver 1, distance 500 and instruction "左转".
        listener.onNotificationPosted(mapNotification("500米后左转"))
        val cue = PlatformProbe(6)() as NavigationCue
        assertEquals(1, cue.maneuver)
        assertEquals(500L, cue.distanceMeters)
        assertEquals("左转", cue.instruction)
        // Units in capitals count the same.
        listener.onNotificationPosted(mapNotification("3.4KM后直行"))
        assertEquals(3400L, (PlatformProbe(6)() as NavigationCue).distanceMeters)
        // Removing the notification clears its cue.
        listener.onNotificationRemoved(mapNotification("500米后左转"))
        assertNull(PlatformProbe(6)())
    }

    @Test
    fun cueSourceOrder() {
        listener.onNotificationPosted(mapNotification("已到达目的地"))
        // The arrival text gives a cue whose state is 2 rather than a maneuver.
        assertEquals(2, (PlatformProbe(6)() as NavigationCue).state)
        // The HUD link's guidance comes before the notification.
        val session = HudLinkSession(HudLinkManager(app, false), 1)
        val step = JSONObject().put("curManeuverID", 9).put("segmentRemainDist", 80).put("nextRouteName", "长安街")
        // apply returns true when it takes the step under this session's generation; maneuver 9
        // with road 长安街 becomes "直行 长安街".
        assertTrue(NavigationState.apply(session.generation, 4, step, 0))
        assertEquals("直行 长安街", (PlatformProbe(6)() as NavigationCue).instruction)
        // CarWith's structured navigation, once its token is issued, comes before both.
        val token = JSONObject(NavigationStateEncoder.withNavigationToken("{}")).getLong("carwith_navigation_token")
        SessionManager.rustListener.onCarWithNavigation(token, """{"action":1,"turn":7,"distance":300,"road":"知春路"}""")
        assertEquals(300L, (PlatformProbe(6)() as NavigationCue).distanceMeters)
        // With navigation off there is no cue, and notifications are no longer parsed.
        SessionManager.navigationEnabled = false
        assertNull(PlatformProbe(6)())
        // Posted while navigation is off; the final null shows it was never stored.
        listener.onNotificationPosted(mapNotification("200米后右转"))
        SessionManager.navigationEnabled = true
        synchronized(NavigationStateEncoder.cache) { NavigationStateEncoder.cache.token = 0L }
        // With the token cleared and the HUD session released, no cue remains, not even the
        // arrival notification, which was never removed.
        session.release()
        session.owner.shutdown()
        assertNull(PlatformProbe(6)())
    }

    private fun mapNotification(text: String): StatusBarNotification {
        val notification = Notification.Builder(app, "nav").setContentTitle(text).setOngoing(true).build()
        // The notification is posted under the map app's package with id 7 and uid 10_321.
        return StatusBarNotification(
            "com.autonavi.minimap", "com.autonavi.minimap", 7, null, 10_321, 0, notification,
            Process.myUserHandle(), null, System.currentTimeMillis(),
        )
    }

    /**
     * It checks done before idling the main looper. On timeout it fails with the last 20 log
     * lines.
     */
    private fun await(done: () -> Boolean) {
        repeat(250) {
            if (done()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        throw AssertionError(SessionManager.sessionState.value.recentLogs.takeLast(20).toString())
    }
}
