package io.github.alletro.session

import android.app.AlarmManager
import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.carplay.discovery.CarNetworkSystem
import app.prefs.SettingsStore
import app.session.Connected
import app.session.Failed
import app.session.Idle
import io.github.alletro.autowake.AlleTroService
import io.github.alletro.autowake.CarWakeSystem
import io.github.alletro.autowake.CarWakeSystem.CAR
import io.github.alletro.autowake.RunLog
import io.github.alletro.ui.MainActivity
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.headunit.HeadUnit

/**
 * The stop and resume run: starts the program as the launcher does (AlleTroApp, MainActivity) with the
 * head-unit stand-in running on this machine, sets up what the home tab asks for with 上车自动连接 on,
 * presses 启动连接, answers the program's request for the car's Wi-Fi as the system would
 * ([CarNetworkSystem]) and prints each log line and the link status until 已连接; presses 停止 and
 * prints them until 未连接 with the pause it saved; sends the car's ACL broadcast during the pause;
 * presses 启动连接 and 停止 again; fires the resume alarm 10 minutes later (the car refusing the
 * control connection); then joins the car's Wi-Fi again until 已连接.
 * Run with `mvn -B -o test -Dtest=StopResumeRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StopResumeRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val log = RunLog()

    @Test
    fun run() {
        val app = rule.activity.application
        HeadUnit(instance = "CarPlay").use { car ->
            println("---- head unit ${car.instance} on ${car.address.hostAddress}:${car.port}; 上车自动连接 on; the phone's Wi-Fi on the car's MGU_5523 ----")
            CarWakeSystem.newPhone()
            CarNetworkSystem.meetStartConditions(app)
            CarWakeSystem.meetStartConditions()
            CarNetworkSystem.joinWifi(app, "MGU_5523")
            // A car Wi-Fi joined before: the head unit is found by mDNS on it.
            SettingsStore.addKnownNetwork("MGU_5523", "AA:BB:CC:DD:EE:01")
            rule.waitForIdle()
            log.print()
            connect("press 启动连接")
            stop()
            println("---- the car's Bluetooth comes up during the pause; the service the program asks for runs ----")
            CarWakeSystem.acl(BluetoothDevice.ACTION_ACL_CONNECTED)
            Robolectric.buildService(AlleTroService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            CarWakeSystem.waitFor { log.print(); SessionManager.sessionState.value.recentLogs.last().endsWith("不开始会话（车机 $CAR）") }
            connect("press 启动连接")
            stop()
            println("---- 10 minutes later the resume alarm fires; the car's CarPlay is not up yet and refuses the control connection ----")
            car.refuseControl()
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
            alarms().fireAlarm(alarms().peekNextScheduledAlarm()!!)
            CarNetworkSystem.answerNetworkRequest(rule.activity, "MGU_5523")
            CarNetworkSystem.waitFor { log.print(); SessionManager.sessionState.value.link is Failed && !SessionManager.isBusy }
        }
        HeadUnit(instance = "CarPlay").use { car ->
            println("---- the car's CarPlay is up again on ${car.address.hostAddress}:${car.port}; the phone's Wi-Fi joins MGU_5523 again ----")
            CarNetworkSystem.joinWifi(app, "MGU_5523")
            connect(null)
            rule.onNodeWithText("已连接", substring = true).assertExists()
        }
    }

    private fun alarms() = shadowOf(rule.activity.getSystemService(AlarmManager::class.java))

    /** Presses [button] if given, answers the program's request for the car's Wi-Fi, prints until 已连接. */
    private fun connect(button: String?) {
        if (button != null) {
            println("---- $button ----")
            rule.onNodeWithText("启动连接").performScrollTo().performClick()
        }
        CarNetworkSystem.answerNetworkRequest(rule.activity, "MGU_5523")
        CarNetworkSystem.waitFor { log.print(); SessionManager.sessionState.value.link is Connected }
    }

    /** Presses 停止, prints until 未连接, then the auto-connect pause the manual stop saved and its resume alarm. */
    private fun stop() {
        println("---- press 停止 ----")
        rule.onNodeWithText("停止").performScrollTo().performClick()
        CarNetworkSystem.waitFor { log.print(); SessionManager.sessionState.value.link == Idle && !SessionManager.running.get() }
        rule.onNodeWithText("未连接").assertExists()
        val alarm = alarms().peekNextScheduledAlarm()
        println("[pause] ${SettingsStore.requirePrefs().getString("automatic_connection_pause", null)} alarm=${alarm?.let { "+${(it.triggerAtTime - SystemClock.elapsedRealtime()) / 1000}s" }}")
    }
}
