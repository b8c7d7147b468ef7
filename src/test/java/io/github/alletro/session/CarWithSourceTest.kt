package io.github.alletro.session

import android.app.Application
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import app.prefs.SettingsStore
import io.github.alletro.carui.CarUiCaster
import io.github.alletro.core.RustCoreBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import shizuku.shell.ShizukuTools
import shizuku.shell.dropServer
import shizuku.shell.handServer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class CarWithSourceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun end() {
        RustCoreBridge.nativeStop()
        waitFor { !SessionManager.running.get() }
        SettingsStore.requirePrefs().edit().remove("car_source").commit()
        dropServer(app)
    }

    /**
     * With CarWith chosen as the screen source, a connected session prepares the core for CarWith, launches CarWith's
     * entry through Shizuku and then logs port 7240's rows by their state.
     */
    @Test
    fun connectedSessionStartsTheCarWithSource() {
        chooseCarWith()
        handServer(app)
        ShizukuTools.requestPermission2 {}
        // CarWith's receiver on port 7240, with the car's connection to it.
        val receiver = ServerSocket(7240, 1, InetAddress.getLoopbackAddress())
        val car = Socket(InetAddress.getLoopbackAddress(), 7240)
        val attempt = connect()
        // The entry's `am start` exists only on Android; this machine's shell answers that it is missing,
        // and the entry is started with the app's own startActivity.
        assertTrue(logs().any { "CARWITH-START: attempt=$attempt version=1.2/0 prepare=true launch=true am start exit=127" in it })
        assertFalse(CarUiCaster.running)
        waitFor { logs().any { "CARWITH-DIAG: tcp6 port=7240" in it } }
        // Java's socket is IPv4 or IPv4-mapped IPv6 by the machine, so its rows stand in either table.
        val rows = logs().filter { "port=7240" in it }.joinToString()
        assertTrue(rows, Regex("LISTEN@[0-9A-F]*0100007F:1C48").containsMatchIn(rows) && Regex("ESTABLISHED@[0-9A-F]*0100007F:1C48").containsMatchIn(rows))
        car.close()
        receiver.close()
    }

    /** Without Shizuku, CarWith's entry is started with the app's own startActivity, and the session's end stops CarWith. */
    @Test
    fun withoutShizukuTheEntryStartsByStartActivity() {
        chooseCarWith()
        val attempt = connect()
        assertTrue(logs().any { "prepare=true launch=true Shizuku 未就绪；startActivity($ENTRY) 已调用" in it })
        assertEquals(ENTRY, shadowOf(app).nextStartedActivity.component?.flattenToString())
        RustCoreBridge.nativeStop()
        waitFor { logs().any { "CARWITH: 本轮连接结束，停止 CarWith attempt=$attempt" in it } }
    }

    private fun chooseCarWith() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.miui.carlink"; versionName = "1.2" })
        SettingsStore.requirePrefs().edit().putString("car_source", "carwith").commit()
    }

    /** The car connects (the connect flow's native step); returns the attempt once CarWith's start is logged. */
    private fun connect(): Long {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        val attempt = SessionManager.currentAttempt
        waitFor { logs().any { "CARWITH-START: attempt=$attempt version=1.2" in it } }
        return attempt
    }

    private companion object {
        const val ENTRY = "com.miui.carlink/com.miui.carlink.castfwk.usb.CarlifeAdbActivity"
    }

    private fun logs() = SessionManager.sessionState.value.recentLogs

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue("timed out: ${logs().takeLast(8)}", condition())
    }
}
