package io.github.alletro.spike

import android.app.Application
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.os.Binder
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import shizuku.shell.dropServer
import shizuku.shell.handServer

@RunWith(RobolectricTestRunner::class)
class SpikeShellTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun stop() = dropServer(app)

    /** The shell service binds through Shizuku and makes a virtual display on the given surface. */
    @Test
    fun userServiceBindsAndCreatesADisplay() {
        handServer(app)
        assertEquals("connected", connectShell(app))
        val reader = ImageReader.newInstance(800, 480, PixelFormat.RGBA_8888, 2)
        val reply = SpikeShell.createDisplay(reader.surface, 800, 480, 160, 0, "alletro-map")
        val id = Regex("id=(\\d+)").find(reply)!!.groupValues[1].toInt()
        val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)
        assertEquals("alletro-map", display.name)
        assertTrue(SpikeShell.status().contains("displays=[$id]"))
    }

    /** The shell service arms Wi-Fi selection for an app's own request only, and its token releases it. */
    @Test
    fun wifiSelectionArmsForAnAppsRequestAndItsTokenReleasesIt() {
        handServer(app)
        assertEquals("connected", connectShell(app))
        assertEquals("ERR invalid Wi-Fi selection scope", SpikeShell.startWifiSelection(Binder(), "join-1", "CarAP", "", 1000))
        val armed = SpikeShell.startWifiSelection(Binder(), "join-2", "CarAP", "", 10123)
        assertEquals("OK shell selector armed; await own factory request before registration", armed)
        assertEquals("SKIP Wi-Fi selector inactive", SpikeShell.stopWifiSelection("join-1"))
        val released = SpikeShell.stopWifiSelection("join-2")
        assertTrue(released, released.startsWith("OK Wi-Fi selector released callback_ready=false"))
    }
}

/** Binds the shell service off the main thread while the main looper delivers Shizuku's connection. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun connectShell(app: Application): String {
    val result = GlobalScope.async(Dispatchers.IO) { SpikeShell.connect(app) }
    while (!result.isCompleted) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    return runBlocking { result.await() }
}
