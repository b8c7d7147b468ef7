package shizuku.shell

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServer

@RunWith(RobolectricTestRunner::class)
class ShizukuShellTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun dropServer() {
        Shizuku.onBinderReceived(null, app.packageName)
        ShadowLooper.idleMainLooper()
    }

    /** With the server handed to the library and the user's permission, a shell command runs and its output comes back. */
    @Test
    fun execRunsACommandThroughTheServer() {
        val server = handServer(app)
        ShizukuTools.requestPermission2 {}
        ShadowLooper.idleMainLooper()
        assertTrue(server.granted)
        val result = ShizukuTools.exec("echo alletro; echo warn >&2; exit 3")
        assertEquals(ExecResult(3, "alletro", "warn"), result)
    }
}

/** Hands a Shizuku server to the library as its manager app does once the server is up. */
fun handServer(app: Application, userAllows: Boolean = true): ShizukuServer =
    ShizukuServer(app, userAllows).also {
        Shizuku.onBinderReceived(it, app.packageName)
        ShadowLooper.idleMainLooper()
    }
