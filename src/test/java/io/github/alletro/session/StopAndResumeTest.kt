/*
 * Tests how a stop request decides the home tab's session's fate and how joining a known car Wi-Fi
 * starts a session again. Each test begins from a new phone with its start conditions met and no
 * Wi-Fi resumes counted. Afterwards the session is stopped, the car network is settled, and the
 * screen source and auto-connect prefs are removed. Resume tests count the logged start requests
 * by source, while stop tests call StopSessionCoroutine and SessionManager.stop directly.
 */
package io.github.alletro.session

import android.app.AlarmManager
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.carplay.discovery.CarNetworkSystem
import app.prefs.SettingsStore
import io.github.alletro.autowake.CarWakeSystem
import io.github.alletro.autowake.CarWakeSystem.CAR
import io.github.alletro.autowake.CarWakeSystem.logs
import io.github.alletro.autowake.CarWakeSystem.waitFor
import kotlinx.coroutines.runBlocking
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

/** 停止's decision on the home tab's session, and the resume when the phone joins a car's known Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class StopAndResumeTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun phone() {
        CarWakeSystem.newPhone()
        CarWakeSystem.meetStartConditions()
        // A new process has made no Wi-Fi resume yet.
        SessionManager.wifiHistoryLock.attempts = 0
    }

    @After
    fun end() {
        SessionManager.stopSession("test")
        CarNetworkSystem.settle()
        // The next test starts from the default screen source and auto-connect setting.
        SettingsStore.requirePrefs().edit().remove("car_source").remove("auto_connect_on_bt").commit()
    }

    /**
     * The match is on a prefix, so "known-wifi" counts requests for any network name that follows
     * it.
     */
    private fun requests(source: String) = logs().count { "SESSION: 收到开始会话请求（$source" in it }

    @Test
    fun joiningAKnownCarWifiResumesTheSession() {
        SettingsStore.addKnownNetwork("MGU_5523", CAR)
        CarNetworkSystem.joinWifi(app, "MGU_5523")
        waitFor { requests("known-wifi MGU_5523") == 1 }
        assertTrue(logs().any { it.endsWith("WIFI-RESUME: 已接入已配对车机网络，恢复 ctrl 广播与监听，按车机激活状态建立 AirPlay") })
    }

    @Test
    fun wifiResumeStopsAfterFiveAttemptsWithoutConnecting() {
        SettingsStore.addKnownNetwork("MGU_5523", CAR)
        // Round n waits for request n+1 and a connecting session, then stops it, so the five
        // rounds log counts 1 to 5 without ever connecting.
        repeat(5) { n ->
            CarNetworkSystem.joinWifi(app, "MGU_5523")
            waitFor { requests("known-wifi") == n + 1 && SessionManager.isConnecting() }
            SessionManager.stopSession("test")
        }
        // A sixth join gets 1.5 s to log a request, and the count must stay at 5.
        CarNetworkSystem.joinWifi(app, "MGU_5523")
        Thread.sleep(1_500)
        assertEquals(5, requests("known-wifi"))
    }

    @Test
    fun aStopForAnOlderAttemptIsIgnored() {
        SessionManager.startSession(app, true, "manual", null)
        waitFor { SessionManager.isConnecting() }
        // An attempt id one below the current one makes the stop stale, so it is ignored and the
        // session keeps connecting.
        runBlocking { StopSessionCoroutine(SessionManager.currentAttemptId - 1, null, "manual", true).start() }
        assertTrue(logs().last().contains("SESSION-CONTROL: 忽略停止请求 decision=IGNORE_STALE"))
        assertTrue(SessionManager.isConnecting())
    }

    @Test
    fun aManualStopWithAutoConnectOffDoesNotPause() {
        SettingsStore.requirePrefs().edit().putBoolean("auto_connect_on_bt", false).commit()
        SessionManager.startSession(app, true, "manual", null)
        waitFor { SessionManager.isConnecting() }
        // With auto-connect off, the stop ends the session but stores no pause and schedules no
        // resume alarm.
        runBlocking { SessionManager.stop() }
        assertFalse(SessionManager.isActive())
        assertFalse(logs().any { "暂停自动建链" in it })
        assertNull(SettingsStore.requirePrefs().getString("automatic_connection_pause", null))
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }
}
