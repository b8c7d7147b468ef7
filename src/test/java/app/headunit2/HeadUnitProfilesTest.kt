package app.headunit2

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.prefs.SettingsStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeadUnitProfilesTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    @Test
    fun remoteProfilesMergedIntoCatalogWithQuirks() {
        val json = """{"_schema": 11, "profiles": [
            {"id": "bmw_id6", "label": "BMW ID6 远程", "nbtAudioFirst": false, "useScreenResourceLifecycle": false},
            {"id": "bmw_id85", "label": "旧 schema 不覆盖"},
            {"id": "kia_ccnc", "label": "Kia ccNC", "nbtAudioFirst": true, "fallbackAirplayPorts": [0, 7000, 70000]}]}"""
        server.createContext("/headunits.json") { ex ->
            val body = json.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        SettingsStore.requirePrefs().edit()
            .putString("head_unit_remote_url", "http://127.0.0.1:${server.address.port}/headunits.json")
            .putString("head_unit_profile", "bmw_id6").apply()

        assertEquals(3, runBlocking { FetchRemoteProfiles(context)() })

        // Schema 11 meets bmw_id6's minimum: the remote one replaces it, and its quirks are forced again.
        val chosen = HeadUnitCatalog.current
        assertEquals("BMW ID6 远程", chosen.label)
        assertTrue(chosen.nbtAudioFirst && chosen.useScreenResourceLifecycle)
        // bmw_id85 needs schema 12, so the built-in stays; the remote-only id is appended.
        assertEquals("BMW", HeadUnitCatalog.findById("bmw_id85").label)
        val kia = HeadUnitCatalog.findById("kia_ccnc")
        assertEquals(listOf(7000), kia.fallbackAirplayPorts)
        assertFalse(kia.nbtAudioFirst)
    }
}
