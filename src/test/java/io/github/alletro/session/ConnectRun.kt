package io.github.alletro.session

import android.app.AlarmManager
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
import app.session.Negotiating
import io.github.alletro.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.headunit.HeadUnit

/**
 * The connect run: starts the program as the launcher does (AlleTroApp, MainActivity) with the
 * head-unit stand-in running on this machine, sets up what the home tab asks for, presses 启动连接,
 * answers the program's request for the car's Wi-Fi as the system would ([CarNetworkSystem]) and
 * prints each log line and the link status until 已连接; then presses 停止 and prints them until
 * 未连接. Run with `mvn -B -o test -Dtest=ConnectRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private var printed = 0
    private var lastStatus: String? = null

    /** Prints the log lines not printed yet and the link status whenever it changes. */
    private fun print() {
        val snapshot = SessionManager.sessionState.value
        val logs = snapshot.recentLogs
        logs.drop(printed).forEach { println("  $it") }
        printed = logs.size
        // The texts the home tab's link card shows.
        val status = when (val link = snapshot.link) {
            Idle -> "未连接"
            is Negotiating -> "正在连接" + (link.detail?.let { "：$it" } ?: "…")
            is Connected -> "已连接 · ${link.label}"
            is Failed -> "连接失败：${link.reason}"
        }
        if (status != lastStatus) println("[link] $status")
        lastStatus = status
    }

    @Test
    fun run() {
        HeadUnit(instance = "CarPlay").use { car ->
            println("---- head unit ${car.instance} on ${car.address.hostAddress}:${car.port} ----")
            CarNetworkSystem.meetStartConditions(rule.activity.application)
            rule.waitForIdle()
            print()
            println("---- press 启动连接 ----")
            rule.onNodeWithText("启动连接").performScrollTo().performClick()
            CarNetworkSystem.answerNetworkRequest(rule.activity)
            CarNetworkSystem.waitFor { print(); SessionManager.sessionState.value.link is Connected }
            rule.onNodeWithText("已连接", substring = true).assertExists()
            println("---- press 停止 ----")
            rule.onNodeWithText("停止").performScrollTo().performClick()
            CarNetworkSystem.waitFor { print(); SessionManager.sessionState.value.link == Idle && !SessionManager.running.get() }
            rule.onNodeWithText("未连接").assertExists()
            CarNetworkSystem.settle()
            print()
            // A manual stop pauses auto-connect: the saved pause (boot|elapsed|wall-clock end) and its resume alarm.
            val alarm = shadowOf(rule.activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
            println("[pause] ${SettingsStore.requirePrefs().getString("automatic_connection_pause", null)} alarm=${alarm?.let { "+${(it.triggerAtTime - SystemClock.elapsedRealtime()) / 1000}s" }}")
        }
    }
}
