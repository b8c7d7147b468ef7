package io.github.alletro.session

import android.app.AlarmManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.bluetooth2.PacketUtils
import app.carplay.discovery.CarNetworkSystem
import app.iap2.Car
import app.iap2.GlobalLock
import app.iap2.WifiIapSession
import app.navigation.NavigationState
import app.prefs.SettingsStore
import app.session.Connected
import app.session.Idle
import io.github.alletro.autowake.RunLog
import io.github.alletro.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shizuku.shell.ShizukuTools
import shizuku.shell.dropServer
import shizuku.shell.handServer
import stubs.amap.AmapLinkService
import stubs.headunit.HeadUnit

/**
 * The connect run: starts the program as the launcher does (AlleTroApp, MainActivity), sets up what
 * the home tab asks for, and for each way the program finds the car runs the head-unit stand-in on
 * this machine set for it (inviting only, two cars at one address on their own Wi-Fi and port; answering mDNS on a car Wi-Fi joined before; reachable only
 * by the gateway probe), presses 启动连接, answers the program's request for the car's Wi-Fi as the
 * system would ([CarNetworkSystem]) and prints each log line and the link status until 已连接 (the
 * start JSON among them), then presses 停止. Last, with the car-UI source and the map app's link
 * service stand-in, it connects to the remembered car and prints the route guidance the car's iAP2
 * link receives, then the auto-connect pause the manual stop saved and its resume alarm.
 * Run with `mvn -B -o test -Dtest=ConnectRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val log = RunLog()

    /** Presses 启动连接, answers the Wi-Fi request (a network named [ssid]), runs [meanwhile] and prints until 已连接. */
    private fun connect(ssid: String? = null, meanwhile: () -> Unit = {}) {
        println("---- press 启动连接 ----")
        rule.onNodeWithText("启动连接").performScrollTo().performClick()
        CarNetworkSystem.answerNetworkRequest(rule.activity, ssid)
        meanwhile()
        CarNetworkSystem.waitFor { log.print(); SessionManager.sessionState.value.link is Connected }
        log.print()
        rule.onNodeWithText("已连接", substring = true).assertExists()
    }

    private fun stop() {
        println("---- press 停止 ----")
        rule.onNodeWithText("停止").performScrollTo().performClick()
        CarNetworkSystem.waitFor { log.print(); SessionManager.sessionState.value.link == Idle && !SessionManager.running.get() }
        rule.onNodeWithText("未连接").assertExists()
        CarNetworkSystem.settle()
    }

    @Test
    fun run() {
        val app = rule.activity.application
        CarNetworkSystem.meetStartConditions(app)
        rule.waitForIdle()
        log.print()
        // Two cars at one address, each on its own Wi-Fi with its own AirPlay port: each invitation takes its own car's port.
        for (wifi in listOf("SEAL-DiLink-5G", "Tiguan-CarPlay-21")) HeadUnit(instance = "CarPlay-Invite", answersMdns = false).use { car ->
            println("==== the car on \"$wifi\" invites: head unit on ${car.address.hostAddress}:${car.port}, the profile's AirPlay port ${car.port}, remembered \"${SettingsStore.lastAirplayEndpoint}\" ====")
            CarNetworkSystem.carProfile(car.port)
            connect(wifi) { car.invite(CarNetworkSystem.reportRegistration(app)) }
            stop()
        }
        HeadUnit(instance = "CarPlay-Mdns").use { car ->
            println("==== mDNS on the car Wi-Fi \"CarPlay-Known\" joined before: head unit on ${car.address.hostAddress}:${car.port} ====")
            connect(CarNetworkSystem.knownCarWifi(CarNetworkSystem.closedPort()))
            stop()
        }
        HeadUnit(instance = "CarPlay-Gateway", answersMdns = false).use { car ->
            println("==== the gateway probe on \"CarPlay-Known\": head unit on the gateway ${car.address.hostAddress}:${car.port} ====")
            connect(CarNetworkSystem.knownCarWifi(CarNetworkSystem.closedPort(), car.port))
            stop()
        }
        println("==== the car-UI source, the map app's route guidance after 启动连接 ====")
        handServer(app)
        ShizukuTools.requestPermission2 {}
        SettingsStore.requirePrefs().edit().putString("car_source", "car_ui").commit()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.autonavi.minimap"
            applicationInfo = ApplicationInfo().apply { packageName = "com.autonavi.minimap"; uid = 10_321 }
        })
        val amap = AmapLinkService(listOf(AmapLinkService.Step(4, 300, 5100, "北四环西路")))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.autonavi.minimap", "com.amap.bundle.wearable.connect.glass.AmapLinkService"), amap,
        )
        SessionManager.refresh(app)
        HeadUnit(instance = "CarPlay-Ui", answersMdns = false).use { headUnit ->
            SettingsStore.lastAirplayEndpoint = "127.0.0.1:${headUnit.port}|"
            connect()
            CarNetworkSystem.waitFor { log.print(); NavigationState.currentGuidance() != null }
            // The car's Wi-Fi iAP2 link, as the core hands it to the program, subscribes to route guidance.
            val phone = WifiIapSession(1, "uuid-1", "Pixel").also { synchronized(GlobalLock.lock) { GlobalLock.activeSession = it } }
            val car = Car(phone.transport).authenticate()
            car.send(0x5200, PacketUtils.encodeU16Param(0, 7), Car.empty(1, 2))
            car.later(1000)
            log.print()
            car.received.filter { it.messageId == 0x5202 }.map(Car::params).forEach {
                println("car 0x5202 maneuver=${it[3]?.firstOrNull()} instruction=${it[2]?.decodeToString()?.trimEnd('\u0000')}")
            }
            car.received.filter { it.messageId == 0x5201 }.map(Car::params).forEach {
                println("car 0x5201 state=${it[1]?.firstOrNull()} distance=${it[10]?.let { d -> java.nio.ByteBuffer.wrap(d).int }}")
            }
            phone.stop()
            stop()
        }
        // A manual stop pauses auto-connect: the saved pause (boot|elapsed|wall-clock end) and its resume alarm.
        val alarm = shadowOf(rule.activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        println("[pause] ${SettingsStore.requirePrefs().getString("automatic_connection_pause", null)} alarm=${alarm?.let { "+${(it.triggerAtTime - SystemClock.elapsedRealtime()) / 1000}s" }}")
        dropServer(app)
    }
}
