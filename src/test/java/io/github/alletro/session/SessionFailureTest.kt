package io.github.alletro.session

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import app.carplay.discovery.CarNetworkSystem
import app.session.Failed
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.headunit.HeadUnit

/** A failed attempt goes through the failure coroutine: logged once, shown on the home tab and as a notification. */
@RunWith(RobolectricTestRunner::class)
class SessionFailureTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val car = HeadUnit(instance = "Car-${System.nanoTime() % 100000}", airplayPort = 0, answersMdns = true)

    @Before
    fun ready() = CarNetworkSystem.meetStartConditions(app)

    @After
    fun close() {
        SessionManager.stopSession("test")
        car.close()
        CarNetworkSystem.settle()
    }

    private fun failures() = SessionManager.sessionState.value.recentLogs.count { "SESSION 失败: 车机拒绝控制连接" in it }

    @Test
    fun refusedAttemptFailsOnceWithNotification() {
        car.refuseControl()
        val ssid = CarNetworkSystem.knownCarWifi(CarNetworkSystem.closedPort())
        SessionManager.startSession(app, manual = true)
        CarNetworkSystem.answerNetworkRequest(app, ssid)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        CarNetworkSystem.waitFor { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals(true, notification.extras.getString("android.text")?.startsWith("失败: 车机拒绝控制连接"))
        // The sub-text is the link state in the home tab's words at the moment of failure.
        assertEquals("正在连接：建立控制连接", notification.extras.getString("android.subText"))
        assertEquals(1, failures())

        // A second report for the same attempt finds nothing pending and changes nothing.
        val id = SessionManager.attempt
        runBlocking { SessionManager.failure(id, id, "again", true) }
        assertEquals(1, failures())
        assertEquals(true, (SessionManager.sessionState.value.link as Failed).reason.startsWith("车机拒绝控制连接"))
    }
}
