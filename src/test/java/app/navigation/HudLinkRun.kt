package app.navigation

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.util.Log
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.bluetooth2.PacketUtils
import app.iap2.Car
import app.iap2.GlobalLock
import app.iap2.WifiIapSession
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import io.github.alletro.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.amap.AmapLinkService

/**
 * The route guidance run: starts the program as the launcher does, with the map app installed and
 * its link service stand-in ([AmapLinkService]) registered for the bind as the system would; the car
 * connects (the connect flow's native step), its Wi-Fi iAP2 link subscribes to route guidance, and
 * the map app's route advances three times, its steps sent plain, encrypted, in chunks and by file
 * descriptor. Prints how each step was sent, the HUD link's log and the route guidance the car got.
 * Run with `mvn -B -o test -Dtest=HudLinkRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class HudLinkRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val app = rule.activity.application
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.autonavi.minimap"
            applicationInfo = ApplicationInfo().apply { packageName = "com.autonavi.minimap"; uid = 10_321 }
        })
        val amap = AmapLinkService(listOf(AmapLinkService.Step(4, 300, 5100, "北四环西路"), AmapLinkService.Step(11, 90, 4800, "万泉河路"),
            AmapLinkService.Step(3, 650, 4150, "苏州街"), AmapLinkService.Step(2, 40, 3500, "海淀南路")))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.autonavi.minimap", "com.amap.bundle.wearable.connect.glass.AmapLinkService"), amap,
        )
        HudLinkHost.stop()
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        val phone = WifiIapSession(1, "uuid-1", "Pixel").also { synchronized(GlobalLock.lock) { GlobalLock.activeSession = it } }
        val car = Car(phone.transport).authenticate()
        car.send(0x5200, PacketUtils.encodeU16Param(0, 7), Car.empty(1, 2))
        waitFor { NavigationState.currentGuidance() != null }
        for (distance in listOf(90L, 650L, 40L)) {
            car.later(1000)
            amap.advance()
            waitFor { NavigationState.currentGuidance()?.distanceMeters == distance }
        }
        car.later(1000)
        println("---- route guidance ----")
        amap.sent.forEachIndexed { step, way -> println("map app step ${step + 1} sent $way") }
        SessionManager.sessionState.value.recentLogs.filter { "HUD-LINK" in it }.forEach(::println)
        car.received.filter { it.messageId == 0x5202 }.map(Car::params).forEach {
            println("car 0x5202 maneuver=${it[3]?.firstOrNull()} instruction=${it[2]?.decodeToString()?.trimEnd('\u0000')}")
        }
        car.received.filter { it.messageId == 0x5201 }.map(Car::params).forEach {
            println("car 0x5201 state=${it[1]?.firstOrNull()} distance=${it[10]?.let { d -> java.nio.ByteBuffer.wrap(d).int }}")
        }
        println("---- end ----")
        phone.stop()
        HudLinkHost.stop()
        RustCoreBridge.nativeStop()
        ShadowLooper.idleMainLooper()
        val errors = ShadowLog.getLogs().filter { it.throwable != null || it.type >= Log.ERROR }
        errors.forEach { println("LOGGED: ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
        assertTrue("exceptions were logged", errors.none { it.throwable != null })
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(SessionManager.sessionState.value.recentLogs.takeLast(8).toString(), condition())
    }
}
