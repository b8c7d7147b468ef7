package app.iap2

import app.bluetooth2.PacketUtils
import app.iap2.Car.Companion.empty
import app.iap2.Car.Companion.params
import app.navigation.NavigationStateEncoder
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The Wi-Fi iAP2 tunnel as the program joins it: native core callbacks → RustListener → WifiIapSession → link session. */
@RunWith(RobolectricTestRunner::class)
class WifiIap2JoinTest {

    @After
    fun endSession() {
        if (SessionManager.running.get()) {
            RustCoreBridge.nativeStop()
            await("end of the native session") { !SessionManager.running.get() }
        }
        SessionManager.navigationEnabled = false
        synchronized(GlobalLock.lock) { GlobalLock.activeSession = null }
        GlobalLock.vehicleStatus.value = null
    }

    @Test
    fun carBytesFromTheCoreReachTheLinkAndItsAnswerGoesBackToTheCore() {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        val core = SessionManager.rustListener
        core.onIap2Start(7, "uuid-1", "Pixel")
        val car = ProtocolSession()
        val now = System.nanoTime() / 1_000_000L
        car.startNegotiation(now)
        car.negotiationDeadline = now
        car.syncDeadline = now
        car.onTick(now)
        core.onIap2Bytes(7, car.outboundBuffer.toByteArray())
        // The car's SYN is seen by the link, which answers it through nativeSendIap2.
        awaitLog("WIFI-IAP#7: phase=LINK")
        core.onIap2Stop(7)
        val end = awaitLog("WIFI-IAP#7: END")
        assertTrue(end, Regex("rx_frames=[1-9].* native_queued_frames=[1-9]").containsMatchIn(end))
        // The core's own report reaches RustListener as well: the car is connected.
        await("connected") { SessionManager.sessionState.value.link is app.session.Connected }
    }

    @Test
    fun routeGuidanceFromTheCarWithNavigationCue() {
        // The car's route-guidance subscription turns navigation on; here it is on before the token is issued.
        SessionManager.navigationEnabled = true
        val token = JSONObject(NavigationStateEncoder.withNavigationToken("{}")).getLong("carwith_navigation_token")
        SessionManager.rustListener.onCarWithNavigation(token, """{"action":1,"turn":7,"distance":500,"road":"中关村大街"}""")
        val car = Car(currentPhone().transport).authenticate()
        car.send(0x5200, PacketUtils.encodeU16Param(0, 7), empty(1, 2))
        val maneuver = params(car.last(0x5202))
        assertEquals("左转 中关村大街", maneuver[2]!!.decodeToString().trimEnd('\u0000'))
        assertEquals(1, maneuver[3]!![0].toInt())
        assertEquals(500, ByteBuffer.wrap(params(car.last(0x5201))[10]!!).int)
    }

    @Test
    fun vehicleStatusPublishedForTheCurrentSession() {
        val car = Car(currentPhone().transport).authenticate()
        car.send(0xA101, PacketUtils.encodeU16Param(3, 320), PacketUtils.encodeU16Param(4, -5), PacketUtils.encodeU16Param(9, 200))
        assertEquals(Iap2VehicleStatus(320, -5, null, mapOf(9 to 200), emptyMap()), GlobalLock.vehicleStatus.value)
    }

    @Test
    fun aStoppedSessionNoLongerPublishes() {
        val phone = currentPhone()
        val car = Car(phone.transport).authenticate()
        phone.stop()
        car.send(0xA101, PacketUtils.encodeU16Param(3, 320))
        assertNull(GlobalLock.vehicleStatus.value)
    }

    /** The session RustListener.onIap2Start makes current; the test's car pumps its link in place of the DispatchTask(14) thread. */
    private fun currentPhone() = WifiIapSession(9, "uuid-1", "Pixel").also {
        synchronized(GlobalLock.lock) { GlobalLock.activeSession = it }
    }

    private fun awaitLog(text: String): String {
        await(text) { SessionManager.sessionState.value.recentLogs.any { text in it } }
        return SessionManager.sessionState.value.recentLogs.last { text in it }
    }

    /** Waits up to 5 s, running what the core's threads post to the main looper (MusicBridge). */
    private fun await(what: String, done: () -> Boolean) {
        repeat(250) {
            if (done()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        throw AssertionError("no $what in ${SessionManager.sessionState.value.recentLogs.takeLast(20)}")
    }
}
