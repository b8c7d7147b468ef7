package io.github.alletro

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import app.iap2.InstanceIds
import app.prefs.SettingsStore
import io.github.alletro.autowake.AlleTroService
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AlleTroAppTest {
    private val app: AlleTroApp = ApplicationProvider.getApplicationContext()

    /** Robolectric keeps Kotlin objects from earlier tests; a new process has no settings store yet. */
    @Before
    fun newProcess() {
        // The start's auto mode (on the session scope) reads the settings; it ends before they go.
        runBlocking { withTimeoutOrNull(5_000) { SessionManager.scope.coroutineContext.job.children.toList().joinAll() } }
        runBlocking { delay(100); SessionManager.connectionPolicyMutex.withLock { } }
        SettingsStore.prefs = null
        app.onCreate()
    }

    @After
    fun idle() = ShadowLooper.idleMainLooper()

    /** AlleTroApp (from the manifest) starts the process: channel, session log, settings, media-library id, native core. */
    @Test
    fun startPreparesTheProcess() {
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("alletro_link")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertTrue(SessionManager.sessionState.value.recentLogs.any { "DEVICE-NAME: display=" in it })
        assertTrue(File(app.filesDir, "alletro-session.log").exists())
        assertSame(app.getSharedPreferences("alletro_settings", Context.MODE_PRIVATE), SettingsStore.prefs)
        assertFalse(RustCoreBridge.nativeIsRunning())
        val stored = app.getSharedPreferences("iap2_media_library", Context.MODE_PRIVATE).getString("identifier", null)
        assertEquals(InstanceIds.instanceId, stored)
    }

    /** A target car saved before the process ended is the session's target again (the home tab shows it). */
    @Test
    fun savedTargetCarIsLoadedAtStart() {
        SettingsStore.requirePrefs().edit().putString("target_car_mac", "0A:1B:2C:3D:4E:5F").commit()
        app.onCreate()
        assertEquals("0A:1B:2C:3D:4E:5F", SessionManager.sessionState.value.targetCar)
    }

    /** The old listening switch, once off, turns Bluetooth auto-connect off, re-enables the components and goes away. */
    @Test
    fun listeningDisabledMigratesOnce() {
        val service = ComponentName(app, AlleTroService::class.java)
        app.packageManager.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        SettingsStore.requirePrefs().edit().putBoolean("listening_disabled", true).putBoolean("auto_connect_on_bt", true).commit()
        app.onCreate()
        assertFalse(SettingsStore.requirePrefs().getBoolean("auto_connect_on_bt", true))
        assertFalse(SettingsStore.requirePrefs().contains("listening_disabled"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(service))
    }
}
