package io.github.alletro.autowake

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.session.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlleTroServiceTest {
    /** A Bluetooth wake-up starts the service in the foreground; it asks for a session and stops itself once that session ends. */
    @Test
    fun autoStartGoesForegroundAndStopsWhenItsSessionEnds() {
        CarWakeSystem.newPhone()
        CarWakeSystem.meetStartConditions()
        val intent = Intent(ApplicationProvider.getApplicationContext(), AlleTroService::class.java).setAction(AlleTroService.ACTION_AUTO_START)
        val controller = Robolectric.buildService(AlleTroService::class.java, intent).create()
        assertTrue(AlleTroService.isRunning)
        controller.startCommand(0, 1)
        val shadow = shadowOf(controller.get())
        assertEquals("alletro_link", shadow.lastForegroundNotification.channelId)
        // The session it asked for waits for the car's Wi-Fi; the service stays until that session ends.
        CarWakeSystem.waitFor { SessionManager.isConnecting() }
        assertFalse(shadow.isStoppedBySelf)
        runBlocking { SessionManager.stop() }
        CarWakeSystem.waitFor { shadow.isStoppedBySelf }
        assertTrue(CarWakeSystem.logs().any { it.endsWith("AUTO: 前台服务已启动，开始会话") })
        SessionManager.autoConnectPause.end("test")
    }
}
