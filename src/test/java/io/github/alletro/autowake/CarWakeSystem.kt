package io.github.alletro.autowake

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import app.carplay.discovery.CarNetworkSystem
import app.connection.ui.linkText
import app.prefs.SettingsStore
import io.github.alletro.AlleTroApp
import io.github.alletro.session.SessionManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock

/**
 * The phone and the car's Bluetooth as the wake-up tests and run need them: the start conditions met,
 * the program started as a process is, the car's ACL broadcasts, and the service the program asks the
 * system for, run as the system runs it. The session log is read by marks (its last line so far).
 */
object CarWakeSystem {
    const val CAR = "0C:1D:2E:3F:40:51"

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val car: BluetoothDevice get() = adapter.getRemoteDevice(CAR)

    /** A phone well past boot, no service running, auto mode not waiting yet; the car's name as its Bluetooth gives it. */
    fun newPhone() {
        // The sandbox's own start ran auto mode with the conditions it found; it ends before the test sets its own.
        settle()
        AlleTroService.isRunning = false
        SessionManager.setAutoStart(false)
        shadowOf(car).setName("BMW 54321")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
    }

    /** Everything the automatic start waits for: permissions, Bluetooth, Wi-Fi, location, CarWith as the source, the overlay. */
    fun meetStartConditions() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
        )
        CarNetworkSystem.bluetoothOn(app)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.miui.carlink" })
        ShadowSettings.setCanDrawOverlays(true)
        SettingsStore.requirePrefs().edit().putString("car_source", "carwith").putBoolean("auto_connect_on_bt", true).commit()
        SessionManager.saveTarget(CAR, "BMW 54321")
    }

    /** The program's start, as the launcher or a wake-up broadcast starts the process. */
    fun startProgram() {
        val before = mark()
        (app as AlleTroApp).onCreate()
        settle()
        waitFor { since(before).any { "AUTO: 自动模式开启，等待车机" in it || "STARTUP: 自动上车连接等待启动条件" in it } }
    }

    /** The program started with its start conditions met, waiting for the car; gives the log's mark. */
    fun waitingForTheCar(): String? {
        meetStartConditions()
        startProgram()
        shadowOf(app).clearStartedServices()
        return mark()
    }

    fun acl(action: String, device: BluetoothDevice = car, transport: Int = BluetoothDevice.TRANSPORT_BREDR) {
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_TRANSPORT, transport))
        ShadowLooper.idleMainLooper()
    }

    /** Runs the service the program asked the system for, as the system would, and waits for the session request it makes. */
    fun runStartedService(action: String): Intent {
        val intent = shadowOf(app).nextStartedService
        assertNotNull(intent)
        assertEquals(action, intent.action)
        val before = mark()
        Robolectric.buildService(AlleTroService::class.java, intent).create().startCommand(0, 1)
        waitFor { since(before).any { "SESSION: 收到开始会话请求" in it } }
        return intent
    }

    /** Waits for what the program runs on the session scope (auto mode, session requests) to end. */
    fun settle() {
        runBlocking { withTimeoutOrNull(5_000) { SessionManager.scope.coroutineContext.job.children.toList().joinAll() } }
    }

    fun logs() = SessionManager.sessionState.value.recentLogs

    /** The session log keeps its last 400 lines; a mark is the last line so far, and [since] gives the lines after it. */
    fun mark(): String? = logs().lastOrNull()

    fun since(mark: String?): List<String> = logs().let { it.drop(it.lastIndexOf(mark) + 1) }

    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(logs().takeLast(6).joinToString("\n"), condition())
    }
}

/**
 * A run's printer: the session log lines after [printed] (the last line printed; the log keeps its last
 * 400 lines) and the link status in the home tab's words whenever it changes.
 */
class RunLog(private var printed: String? = null) {
    private var lastStatus: String? = null

    fun print() {
        val snapshot = SessionManager.sessionState.value
        val logs = snapshot.recentLogs
        logs.drop(logs.lastIndexOf(printed) + 1).forEach { println("  $it") }
        printed = logs.lastOrNull() ?: printed
        val status = linkText(snapshot.link)
        if (status != lastStatus) println("[link] $status")
        lastStatus = status
    }
}
