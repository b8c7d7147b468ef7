package io.github.alletro.spike

import android.Manifest
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.ImageReader
import android.os.Binder
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.carui.CarAudioCapture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import shizuku.shell.dropServer
import shizuku.shell.handServer

@RunWith(RobolectricTestRunner::class)
class SpikeShellTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun stop() {
        dropServer(app)
        ShadowAudioRecord.clearSource()
    }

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

    /** With a map app installed, the car's playback capture takes media without the map app, and the map app's sound apart. */
    @Test
    fun playbackCaptureSplitsTheMapAppFromMedia() {
        // The shell uid the service runs as may route audio.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_ROUTING)
        assertEquals("手机声音采集开始（导航声音 uid=10234 单独送出）", startCapture())
        assertTrue(audio.isAnyAudioPolicyRegistered)
        CarAudioCapture.stop()
        assertFalse(audio.isAnyAudioPolicyRegistered)
    }

    /** Where the platform refuses the split (no audio routing), the audio policy already registered is withdrawn and both are captured together. */
    @Test
    fun refusedSplitRollsBackAndCapturesBothTogether() {
        assertEquals("手机声音采集开始（不分导航声音）", startCapture())
        assertFalse(audio.isAnyAudioPolicyRegistered)
        CarAudioCapture.stop()
    }

    private val audio get() = shadowOf(app.getSystemService(AudioManager::class.java))

    /** The map app is installed and the shell service bound; the car UI starts its playback capture. */
    private fun startCapture(): String {
        val mapApp = ApplicationInfo().apply { packageName = "com.autonavi.minimap"; uid = 10234; enabled = true }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = mapApp.packageName; applicationInfo = mapApp })
        // The device's recorder delivers 20 ms of sound every 20 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int =
                sizeInBytes.also { Thread.sleep(20) }
        })
        handServer(app)
        assertEquals("connected", connectShell(app))
        return runBlocking { CarAudioCapture.start(app) }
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
