package io.github.alletro.autowake

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlleTroServiceTest {
    /** A Bluetooth wake-up starts the service in the foreground, which asks for a session and stops once none is connecting. */
    @Test
    fun autoStartGoesForegroundAndAsksForASession() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), AlleTroService::class.java).setAction(AlleTroService.ACTION_AUTO_START)
        val controller = Robolectric.buildService(AlleTroService::class.java, intent).create()
        assertTrue(AlleTroService.isRunning)
        controller.startCommand(0, 1)
        val shadow = shadowOf(controller.get())
        assertEquals("alletro_link", shadow.lastForegroundNotification.channelId)
        // startSession runs on the session scope; the service stops itself when it has finished.
        val deadline = System.currentTimeMillis() + 5_000
        while (!shadow.isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(shadow.isStoppedBySelf)
        val logs = SessionManager.sessionState.value.recentLogs
        assertTrue(logs.any { it.endsWith("AUTO: 前台服务已启动，开始会话") })
        assertTrue(logs.any { "SESSION: 收到开始会话请求" in it })
    }
}
