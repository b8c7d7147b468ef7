package io.github.alletro.autowake

import android.bluetooth.BluetoothDevice
import android.util.Log
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.bluetooth2.CarPlayUtils
import app.carplay.discovery.CarNetworkSystem
import app.iap2.RfcommCar
import app.session.Connected
import app.session.Idle
import app.session.Negotiating
import io.github.alletro.autowake.CarWakeSystem.acl
import io.github.alletro.autowake.CarWakeSystem.mark
import io.github.alletro.autowake.CarWakeSystem.runStartedService
import io.github.alletro.autowake.CarWakeSystem.since
import io.github.alletro.autowake.CarWakeSystem.waitFor
import io.github.alletro.autowake.CarWakeSystem.waitingForTheCar
import io.github.alletro.session.SessionManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlinx.coroutines.launch
import shizuku.shell.ShizukuTools
import shizuku.shell.dropServer
import shizuku.shell.handServer
import stubs.headunit.HeadUnit
import java.io.File

/**
 * The Bluetooth wake-up's run: the program starts with 上车自动连接 on and its start conditions met,
 * the car's Bluetooth connects (the ACL broadcast), the system runs the service the program asks for,
 * and the car connects to the phone's iAP2 RFCOMM service, declares an EA protocol and gives its
 * hotspot credentials; prints the session log from the start on, the iAP2 messages the car received
 * and the link's EA session lines (log file only). Then the system joins the car's hotspot, where the
 * head-unit stand-in answers mDNS, until 已连接; 上车自动连接 off, 停止, 启动连接 (the car's Wi-Fi
 * requested again) until 已连接, 停止; last Shizuku is authorised and 上车自动连接 turned on again,
 * and auto mode's session waits 15 s on a car Wi-Fi where no car answers: the waiting line and the
 * discoverable fallback's window. Each step prints the log and the link status; the run fails if an
 * exception was logged. Run with
 * `mvn -B -o test -Dtest=BluetoothWakeRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothWakeRun {
    @Test
    fun run() {
        CarWakeSystem.newPhone()
        val start = mark()
        waitingForTheCar()
        acl(BluetoothDevice.ACTION_ACL_CONNECTED)
        runStartedService(AlleTroService.ACTION_AUTO_START)
        val socket = shadowOf(SessionManager.transport!!.btServer!!.serverSocket!!).deviceConnected(CarWakeSystem.car)
        val earlier = SessionManager.endpointRef.get()
        val car = RfcommCar(socket, "MGU_5523", "car-pass-1")
        // The car's head unit answers mDNS on its hotspot; the profile's AirPlay port is closed.
        val headUnit = HeadUnit(instance = "Car-iap2", airplayPort = 0, answersMdns = true)
        CarNetworkSystem.carProfile(CarNetworkSystem.closedPort())
        car.run { SessionManager.endpointRef.get() !== earlier && SessionManager.activeJoiner?.networkSlot?.pendingCallback != null }
        waitFor { since(start).dropWhile { "IAP2: 车机端点" !in it }.any { "SESSION: 收到开始会话请求" in it } }
        println("---- session log ----")
        since(start).forEach(::println)
        println("---- the car's iAP2 messages ----")
        println(car.received.joinToString { CarPlayUtils.messageName(it.messageId) })
        println("---- EA sessions (the Bluetooth iAP2 link's lines in the log file) ----")
        File(ApplicationProvider.getApplicationContext<Context>().filesDir, "alletro-session.log").readLines()
            .filter { "BT-IAP2" in it && ("0xea0" in it || "EA session" in it) }.forEach(::println)
        log = RunLog(mark())
        headUnit.use {
            println("---- the system joins the car's hotspot ----")
            CarNetworkSystem.makeAvailable(app, SessionManager.activeJoiner!!.networkSlot.pendingCallback!!)
            printUntil { link() is Connected }
            stoppedTransportsHotspot()
        }
        discoverableWindow()
        println("---- end ----")
        SessionManager.transport?.stop()
        val errors = ShadowLog.getLogs().filter { it.throwable != null || it.type >= Log.ERROR }
        errors.forEach { println("LOGGED: ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
        assertTrue("exceptions were logged", errors.none { it.throwable != null })
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private var log = RunLog()

    private fun link() = SessionManager.sessionState.value.link

    /** Prints the log and the link status until [done]. */
    private fun printUntil(done: () -> Boolean) = CarNetworkSystem.waitFor { log.print(); done() }

    /** The car's hotspot came over the transport that turning 上车自动连接 off stops: after 停止, 启动连接 requests the car's Wi-Fi again. */
    private fun stoppedTransportsHotspot() {
        println("---- 上车自动连接 off ----")
        SessionManager.setAutoConnectOnBt(app, false)
        printUntil { link() is Connected && SessionManager.transport == null }
        println("---- press 停止 ----")
        SessionManager.scope.launch { SessionManager.stop() }
        printUntil { link() == Idle && !SessionManager.running.get() }
        println("---- press 启动连接 ----")
        SessionManager.startSession(app, true, "manual", null)
        CarNetworkSystem.answerNetworkRequest(app, "MGU_5523")
        printUntil { link() is Connected }
        println("---- press 停止 ----")
        SessionManager.scope.launch { SessionManager.stop() }
        printUntil { link() == Idle && !SessionManager.running.get() }
    }

    /**
     * Shizuku authorised now, its shell service bound by nothing yet; 上车自动连接 on again: auto mode's
     * session waits on a car Wi-Fi where no car answers, prints the waiting line (the current attempt)
     * and the discoverable fallback's window.
     */
    private fun discoverableWindow() {
        println("---- Shizuku authorised; 上车自动连接 on; the car's Wi-Fi answers nothing for 15 s ----")
        handServer(app)
        ShizukuTools.requestPermission2 {}
        CarNetworkSystem.carProfile(CarNetworkSystem.closedPort())
        val before = mark()
        SessionManager.setAutoConnectOnBt(app, true)
        CarNetworkSystem.answerNetworkRequest(app)
        Thread.sleep(14_000)
        printUntil { link() is Negotiating && since(before).any { "BT-DISCOVERY: 可发现兜底开始" in it } }
        println("---- 上车自动连接 off ----")
        SessionManager.setAutoConnectOnBt(app, false)
        printUntil { link() == Idle && SessionManager.transport == null }
        dropServer(app)
    }
}
