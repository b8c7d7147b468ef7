package io.github.alletro.session

import android.app.Application
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import app.prefs.SettingsStore
import io.github.alletro.carui.CarUiCaster
import io.github.alletro.core.RustCoreBridge
import org.junit.After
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

    /** With CarWith chosen as the screen source, a connected session prepares the core for CarWith, launches CarWith's entry through Shizuku and then logs port 7240. */
    @Test
    fun connectedSessionStartsTheCarWithSource() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.miui.carlink"; versionName = "1.2" })
        SettingsStore.requirePrefs().edit().putString("car_source", "carwith").commit()
        handServer(app)
        ShizukuTools.requestPermission2 {}
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        val attempt = SessionManager.currentAttempt
        waitFor { logs().any { "CARWITH-START: attempt=$attempt version=1.2" in it } }
        // The entry's `am start` exists only on Android; this machine's shell answers that it is missing.
        assertTrue(logs().any { "CARWITH-START: attempt=$attempt version=1.2/0 prepare=true launch=false am start exit=127" in it })
        assertFalse(CarUiCaster.running)
        waitFor { logs().any { "CARWITH-DIAG: tcp port=7240" in it } }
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
