package app.carplay.discovery

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.spike.SpikeShell
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import shizuku.shell.ShizukuTools
import shizuku.shell.dropServer
import shizuku.shell.handServer

@RunWith(RobolectricTestRunner::class)
class ShellWifiJoinTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val logs = CopyOnWriteArrayList<String>()

    @After
    fun stop() = dropServer(app)

    /** With Shizuku running and allowed, the hotspot join binds the shell service, asks the shell for scan results and arms the shell's Wi-Fi selection. */
    @Test
    fun hotspotJoinArmsTheShellsWifiSelection() {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        handServer(app)
        ShizukuTools.requestPermission2 {}
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val joiner = WifiJoiner(app, { logs += it }, { true }, { Unit })
        runBlocking {
            val join = async(Dispatchers.IO) { joiner.acquireNetwork("CarHotspot", "12345678", { null }, { null }, { null }) }
            while (CarNetworkSystem.requests(cm).isEmpty()) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            val network = CarNetworkSystem.makeAvailable(app, CarNetworkSystem.requests(cm).single())
            assertEquals(Joined(network), join.await())
        }
        assertTrue(SpikeShell.isConnected())
        assertTrue(logs.joinToString("\n"), logs.any { "selection=shell armed=true" in it })
    }
}
