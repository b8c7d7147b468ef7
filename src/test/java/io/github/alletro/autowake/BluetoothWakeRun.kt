package io.github.alletro.autowake

import android.bluetooth.BluetoothDevice
import android.util.Log
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.bluetooth2.CarPlayUtils
import app.iap2.RfcommCar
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
import java.io.File

/**
 * The Bluetooth wake-up's run: the program starts with 上车自动连接 on and its start conditions met,
 * the car's Bluetooth connects (the ACL broadcast), the system runs the service the program asks for,
 * and the car connects to the phone's iAP2 RFCOMM service, declares an EA protocol and gives its
 * hotspot credentials; prints the session log from the start on, the iAP2 messages the car received
 * and the link's EA session lines (log file only), and fails if an exception was logged. Run with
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
        car.run { SessionManager.endpointRef.get() !== earlier }
        waitFor { since(start).dropWhile { "IAP2: 车机端点" !in it }.any { "SESSION: 收到开始会话请求" in it } }
        println("---- session log ----")
        since(start).forEach(::println)
        println("---- the car's iAP2 messages ----")
        println(car.received.joinToString { CarPlayUtils.messageName(it.messageId) })
        println("---- EA sessions (the Bluetooth iAP2 link's lines in the log file) ----")
        File(ApplicationProvider.getApplicationContext<Context>().filesDir, "alletro-session.log").readLines()
            .filter { "BT-IAP2" in it && ("0xea0" in it || "EA session" in it) }.forEach(::println)
        println("---- end ----")
        SessionManager.transport?.stop()
        val errors = ShadowLog.getLogs().filter { it.throwable != null || it.type >= Log.ERROR }
        errors.forEach { println("LOGGED: ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
        assertTrue("exceptions were logged", errors.none { it.throwable != null })
    }
}
