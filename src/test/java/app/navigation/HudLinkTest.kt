package app.navigation

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import app.bluetooth2.PacketUtils
import app.carplay.discovery.CarNetworkSystem
import app.prefs.SettingsStore
import app.iap2.Car
import app.iap2.Car.Companion.empty
import app.iap2.Car.Companion.params
import app.iap2.GlobalLock
import app.iap2.WifiIapSession
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.amap.AmapLinkService
import stubs.headunit.HeadUnit

/** The map app's HUD link as the program joins it: bind, registration, guidance envelopes, to the car's route guidance. */
@RunWith(RobolectricTestRunner::class)
class HudLinkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val route = listOf(
        AmapLinkService.Step(2, 450, 3200, "学院路"),
        AmapLinkService.Step(3, 120, 2700, "知春路"),
    )
    private val amap = AmapLinkService(route)

    /** The system's part: the map app is installed and its link service answers the bind. */
    @Before
    fun installMapApp() {
        // No CarWith navigation token issued and no HUD link in this process yet.
        synchronized(NavigationStateEncoder.cache) { NavigationStateEncoder.cache.token = 0L }
        HudLinkHost.stop()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.autonavi.minimap"
            applicationInfo = ApplicationInfo().apply { packageName = "com.autonavi.minimap"; uid = 10_321 }
        })
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.autonavi.minimap", "com.amap.bundle.wearable.connect.glass.AmapLinkService"), amap,
        )
    }

    @After
    fun endSession() {
        HudLinkHost.stop()
        ShadowLooper.idleMainLooper()
        if (SessionManager.running.get()) {
            RustCoreBridge.nativeStop()
            await("end of the native session") { !SessionManager.running.get() }
        }
        SessionManager.navigationEnabled = false
        synchronized(GlobalLock.lock) { GlobalLock.activeSession = null }
        // What the session's end posts (the core's thread, the main looper) settles before the next test.
        var last: String? = null
        while (SessionManager.sessionState.value.recentLogs.lastOrNull() != last) {
            last = SessionManager.sessionState.value.recentLogs.lastOrNull()
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
    }

    @Test
    fun mapGuidanceReachesTheCarAsRouteGuidance() {
        // The car connects: once the car UI runs, the link is connected.
        connectCar()
        await("registration and the first guidance") { NavigationState.currentGuidance() != null }
        assertEquals(listOf(1, 3, 2, 2), amap.calls.toList())
        val phone = WifiIapSession(9, "uuid-1", "Pixel").also { synchronized(GlobalLock.lock) { GlobalLock.activeSession = it } }
        val car = Car(phone.transport).authenticate()
        car.send(0x5200, PacketUtils.encodeU16Param(0, 7), empty(1, 2))
        assertTrue(SessionManager.navigationEnabled)
        val maneuver = params(car.last(0x5202))
        assertEquals("左转 学院路", maneuver[2]!!.decodeToString().trimEnd('\u0000'))
        assertEquals(1, maneuver[3]!![0].toInt())
        assertEquals(450, ByteBuffer.wrap(params(car.last(0x5201))[10]!!).int)
        // The next step comes encrypted.
        amap.advance()
        await("the encrypted step") { NavigationState.currentGuidance()?.distanceMeters == 120L }
        car.later(1000)
        assertEquals("右转 知春路", params(car.last(0x5202))[2]!!.decodeToString().trimEnd('\u0000'))
        // Session end: the car's subscription goes with it, and the link's release unregisters.
        phone.stop()
        assertEquals(false, SessionManager.navigationEnabled)
        HudLinkHost.stop()
        await("release") { amap.calls.size == 5 }
        assertNull(NavigationState.currentGuidance())
    }

    @Test
    fun debugBroadcastStartsAndStopsTheLink() {
        val action = "io.github.alletro.DEBUG_AMAP_LINK"
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("start", true))
        await("registration and the guidance query") { amap.calls.size == 4 }
        assertEquals(true, HudLinkHost.instance?.debugMode)
        amap.advance()
        // A debug link logs but never feeds the guidance (generation 0).
        await("the callback") { HudLinkHost.instance?.callbackCount == 2 }
        assertNull(NavigationState.currentGuidance())
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("start", false))
        await("release") { amap.calls.last() == 3 && amap.calls.size == 5 }
        assertNull(HudLinkHost.instance)
    }

    @Test
    fun refusedAuthenticationRebindsWithBackOff() {
        amap.grantAuth = false
        connectCar()
        await("first attempt refused") { log("authentication not accepted; rebind in 2000ms") }
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS)
        assertEquals(1, amap.calls.count { it == 1 })
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        await("second attempt refused") { log("authentication not accepted; rebind in 4000ms") }
        assertEquals(2, amap.calls.count { it == 1 })
        // Allowed in the map app: the next attempt registers and the budget restarts.
        amap.grantAuth = true
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS)
        await("registration") { amap.registered.size == 1 && HudLinkHost.instance?.connectionState?.retries == 0 }
    }

    @Test
    fun badEnvelopeDroppedAndStaleSessionIgnored() {
        connectCar()
        await("first guidance") { NavigationState.currentGuidance() != null }
        val first = amap.registered.last()
        // A tampered ciphertext fails the GCM tag and changes nothing.
        val sealed = JSONObject(amap.envelope(route[1], true))
        val bytes = java.util.Base64.getDecoder().decode(sealed.getString("content")).also { it[it.size - 1] = (it.last() + 1).toByte() }
        amap.deliver(first, sealed.put("content", java.util.Base64.getEncoder().encodeToString(bytes)).toString())
        await("the invalid envelope") { log("callback envelope invalid") }
        assertEquals(450L, NavigationState.currentGuidance()?.distanceMeters)
        // The link service dies: a new session takes over, and the old session's callback no longer counts.
        val manager = HudLinkHost.instance!!
        val session = manager.session!!
        session.serviceConnection.onServiceDisconnected(null)
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        await("the new session's guidance") { amap.registered.size == 2 && manager.callbackCount == 2 }
        // The old session's callback is dropped; the new session's next message is handled after it.
        amap.deliver(first, amap.envelope(route[1], false))
        amap.deliver(amap.registered.last(), """{"bizType":1}""")
        await("the new session's callback") { manager.callbackCount == 3 }
        assertEquals(450L, NavigationState.currentGuidance()?.distanceMeters)
    }

    @Test
    fun chunkedGuidanceIsReassembled() {
        connectCar()
        await("first guidance") { NavigationState.currentGuidance() != null }
        amap.chunks(amap.envelope(route[1], true)).forEach { amap.deliver(amap.registered.last(), it) }
        await("the reassembled step") { NavigationState.currentGuidance()?.distanceMeters == 120L }
    }

    @Test
    fun chunksJoinByIndexAndABadIndexDropsTheTransfer() {
        connectCar()
        await("the first callback") { HudLinkHost.instance?.callbackCount == 1 }
        val callback = amap.registered.last()
        // Chunks that arrive out of order are joined by their index.
        val chunks = amap.chunks(amap.envelope(route[1], false))
        (listOf(chunks.first()) + chunks.subList(1, chunks.size - 1).reversed() + chunks.last()).forEach { amap.deliver(callback, it) }
        // A chunk whose index is past the transfer's count drops the whole transfer.
        val broken = amap.chunks(amap.envelope(AmapLinkService.Step(5, 777, 2000, "学院路"), false)).toMutableList()
        broken[1] = JSONObject(broken[1]).put("chunkIndex", broken.size).toString()
        broken.forEach { amap.deliver(callback, it) }
        amap.deliver(callback, """{"bizType":1}""")
        await("the last callback") { HudLinkHost.instance!!.callbackCount >= 3 }
        assertEquals(120L, NavigationState.currentGuidance()?.distanceMeters)
    }

    @Test
    fun fdPayloadIsDispatched() {
        connectCar()
        await("first guidance") { NavigationState.currentGuidance() != null }
        amap.deliverByFd(amap.registered.last(), amap.envelope(route[1], true))
        // The descriptor leaves pendingFds once read.
        await("the step by fd") { NavigationState.currentGuidance()?.distanceMeters == 120L && HudLinkHost.instance!!.pendingFds.isEmpty() }
    }

    @Test
    fun fdPayloadOverFourMebibytesIsDropped() {
        connectCar()
        await("first guidance") { NavigationState.currentGuidance() != null }
        // A valid envelope, padded past the 4 MiB cap, declared at its true length.
        val padded = amap.envelope(route[1], false).padEnd(4 * 1024 * 1024 + 1)
        amap.deliverByFd(amap.registered.last(), padded)
        await("the refused payload") { log("FD payload error=IllegalStateException") && HudLinkHost.instance!!.pendingFds.isEmpty() }
        assertEquals(450L, NavigationState.currentGuidance()?.distanceMeters)
    }

    /** 启动连接 with the car-UI source: no CarWith navigation token, neither in the start JSON nor left from an earlier CarWith session, so the map app's guidance reaches the car. */
    @Test
    fun guidanceReachesTheCarAfterConnectingWithTheCarUiSource() {
        io.github.alletro.autowake.CarWakeSystem.settle()
        // The car-UI source asks for Shizuku, authorised by the user.
        shizuku.shell.handServer(app)
        shizuku.shell.ShizukuTools.requestPermission2 {}
        CarNetworkSystem.meetStartConditions(app)
        SettingsStore.requirePrefs().edit().putString("car_source", "car_ui").commit()
        // An earlier CarWith session in this process left its navigation token.
        NavigationStateEncoder.withNavigationToken("{}")
        HeadUnit(instance = "Car-ui", answersMdns = false).use { headUnit ->
            SettingsStore.lastAirplayEndpoint = "127.0.0.1:${headUnit.port}|"
            SessionManager.startSession(app, manual = true)
            CarNetworkSystem.answerNetworkRequest(app)
            await("the map app's guidance") { SessionManager.isConnected() && NavigationState.currentGuidance() != null }
            val config = SessionManager.sessionState.value.recentLogs.last { "引擎配置：" in it }.substringAfter("引擎配置：")
            assertFalse(JSONObject(config).has("carwith_navigation_token"))
            val phone = WifiIapSession(9, "uuid-1", "Pixel").also { synchronized(GlobalLock.lock) { GlobalLock.activeSession = it } }
            val car = Car(phone.transport).authenticate()
            car.send(0x5200, PacketUtils.encodeU16Param(0, 7), empty(1, 2))
            assertEquals("左转 学院路", params(car.last(0x5202))[2]!!.decodeToString().trimEnd('\u0000'))
            assertEquals(450, ByteBuffer.wrap(params(car.last(0x5201))[10]!!).int)
            phone.stop()
            SessionManager.stopSession("test")
        }
        CarNetworkSystem.settle()
        shizuku.shell.dropServer(app)
    }

    private fun connectCar() {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        await("connected") { SessionManager.isConnected() }
    }

    private fun log(text: String) = SessionManager.sessionState.value.recentLogs.any { text in it }

    /** Waits up to 5 s, running what the link's executor posts to the main looper. */
    private fun await(what: String, done: () -> Boolean) {
        repeat(250) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("no $what in ${SessionManager.sessionState.value.recentLogs.takeLast(20)}")
    }
}
