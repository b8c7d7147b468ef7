package shizuku.shell

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import io.github.alletro.spike.SpikeShell
import kotlinx.coroutines.runBlocking
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServer

@RunWith(RobolectricTestRunner::class)
class ShizukuShellTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun stop() = dropServer(app)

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

    /** The suspend entry point called from the main thread moves the command to IO instead of refusing it. */
    @Test
    fun execSuspendFromTheMainThreadRunsTheCommand() {
        handServer(app)
        assertEquals(ExecResult(0, "main", ""), runBlocking { ShizukuTools.execSuspend("echo main") })
    }

    /** A command still running past its timeout (its output already closed) is destroyed and reads as failed. */
    @Test
    fun commandPastItsTimeoutIsDestroyed() {
        handServer(app)
        val started = System.currentTimeMillis()
        val result = ShizukuTools.exec("exec >&- 2>&-; sleep 5", timeoutMs = 300)
        assertFalse(result.isSuccess)
        assertTrue(System.currentTimeMillis() - started < 4_000)
    }

    /** The user refuses in the manager: the request answers false and Shizuku stays not granted. */
    @Test
    fun refusedPermissionLeavesShizukuNotGranted() {
        val server = handServer(app, userAllows = false)
        var answer: Boolean? = null
        ShizukuTools.requestPermission2 { answer = it }
        val deadline = System.currentTimeMillis() + 5_000
        while (answer == null && System.currentTimeMillis() < deadline) ShadowLooper.idleMainLooper()
        assertEquals(false, answer)
        assertFalse(server.granted)
        assertEquals(ShizukuPhase.NotGranted, ShizukuTools.getStatus(app))
    }
}

/** Hands a Shizuku server to the library as its manager app does once the server is up. */
fun handServer(app: Application, userAllows: Boolean = true): ShizukuServer =
    ShizukuServer(app, userAllows).also {
        Shizuku.onBinderReceived(it, app.packageName)
        ShadowLooper.idleMainLooper()
    }

/** The server stops: the shell service is unbound and the library loses the server's binder. */
fun dropServer(app: Application) {
    SpikeShell.disconnect()
    Shizuku.onBinderReceived(null, app.packageName)
    ShadowLooper.idleMainLooper()
}
