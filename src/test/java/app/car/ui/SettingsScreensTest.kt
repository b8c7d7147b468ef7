/*
 * Drives three settings categories through the main activity in Robolectric, as a user would. Each
 * test opens 设置 and a category through open(), taps rows through tap(), and checks the stored
 * preferences, the session state, files, the clipboard, toasts or started intents. Tests share
 * SettingsStore and SessionManager state, so each seeds what it needs before opening a screen, and
 * the main looper is idled after each test.
 */
package app.car.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import android.bluetooth.BluetoothManager
import android.companion.CompanionDeviceManager
import android.content.pm.PackageManager
import app.prefs.SettingsStore
import io.github.alletro.session.SessionManager
import io.github.alletro.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings categories, driven from MainActivity as a user taps through them. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * Launches the main activity for every test; the tests also use its clock, filesDir and system
     * services.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so SettingsStore.requirePrefs() is read on every use rather than captured once
     * when the test class is built.
     */
    private val prefs get() = SettingsStore.requirePrefs()

    /**
     * Runs whatever the test left posted on the main looper, so it cannot spill into the next
     * test.
     */
    @After
    fun idle() = ShadowLooper.idleMainLooper()

    private fun open(category: String) {
        // Both matchers are needed: "设置" alone could match other text, and only the selectable
        // node is the navigation item.
        rule.onNode(hasText("设置") and isSelectable()).performClick()
        rule.onNodeWithText(category).performScrollTo().performClick()
        // Waits until the category screen has composed before the test looks for its rows.
        rule.waitForIdle()
    }

    /**
     * Scrolls first because rows further down a long settings list are not on screen yet.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun diagnosticsPauseExportFeedbackAndClear() {
        open("高级设置")
        // The first toggleable node in 高级设置 is taken to be the debug-log switch; the next line
        // checks that it stored false.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.waitForIdle()
        // The default passed is true, so reading false proves the click wrote the preference
        // rather than leaving it unset.
        assertEquals(false, prefs.getBoolean("debug_log_enabled", true))
        rule.onNodeWithText("已暂停", substring = true).assertExists()
        tap("导出")
        // Export finishes asynchronously, so the test polls for up to 10 s until an "已导出 " label
        // appears.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("已导出 ")).fetchSemanticsNodes().isNotEmpty() }
        val path = SessionManager.sessionState.value.lastExportPath!!
        assertTrue(path.startsWith("/storage/emulated/0/Download/AlleTro/alletro-log-"))
        // Tapping the shown path shows the "路径已复制" notice, and tapping that notice dismisses it
        // again.
        tap(path)
        rule.onNodeWithText("路径已复制").assertExists()
        tap("路径已复制")
        rule.waitForIdle()
        rule.onNodeWithText("路径已复制").assertDoesNotExist()
        // Feedback copies the full log and opens the new-issue page with the title filled in.
        tap("反馈")
        rule.onNodeWithText("已复制完整日志并打开 GitHub", substring = true).assertExists()
        // The clipboard must hold the full log, whose first item starts with the app name.
        val clip = rule.activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!
        assertTrue(clip.getItemAt(0).text.startsWith("AlleTro "))
        // The feedback action starts an activity whose data is the issue page, with the title
        // passed as a query parameter.
        val page = shadowOf(rule.activity).nextStartedActivity.data!!
        assertTrue(page.toString().startsWith("https://git.example/example-user/alletro/issues/new?title="))
        assertTrue(page.getQueryParameter("title")!!.startsWith("[反馈] "))
        tap("清空")
        rule.waitForIdle()
        // After clearing, exactly one log line remains, and it is the ENV line.
        assertEquals(1, SessionManager.sessionState.value.recentLogs.size)
        assertTrue(SessionManager.sessionState.value.recentLogs[0].contains("ENV: AlleTro "))
    }

    @Test
    fun clearPairingDialogsShowTheirTextsAndOneCarIsClearedAfterConfirming() {
        // Seeds the identity files: two for car …01 (one of them a .bak backup) and one for car
        // …02.
        val dir = File(rule.activity.filesDir, "airplay_identity").apply { mkdirs() }
        listOf("bt_aabbccddee01", "bt_aabbccddee01.bak", "bt_aabbccddee02").forEach { File(dir, it).writeText("id") }
        SettingsStore.addPairedCar("AA:BB:CC:DD:EE:01", "A车")
        SettingsStore.addPairedCar("AA:BB:CC:DD:EE:02", "B车")
        SessionManager.saveTarget("AA:BB:CC:DD:EE:01", "A车")
        open("高级设置")
        // All cars: the first commit's title, body and buttons; 取消 leaves everything as it was.
        tap("清除全部配对身份")
        // The text appears twice, once on the row button and once as the dialog title.
        rule.onAllNodesWithText("清除全部配对身份").assertCountEquals(2)
        rule.onNodeWithText("将清除所有车机的本地配对身份、身份备份", substring = true).assertExists()
        rule.onNodeWithText("清除全部").assertExists()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("清除全部").assertDoesNotExist()
        // 取消 must leave all three identity files in place.
        assertEquals(3, dir.list()!!.size)
        // Index 0 is the first car's clear button; the dialog text checked next confirms that it
        // belongs to A车.
        rule.onAllNodesWithText("清除配对")[0].performScrollTo().performClick()
        rule.onNodeWithText("清除该车机配对").assertExists()
        rule.onNodeWithText("仅清除车机：A车\n\n· 清除该车机的本地配对身份", substring = true).assertExists()
        rule.onNodeWithText("清除该车机").performClick()
        // The toast is posted to the main looper after the IO work.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已清除该车机的配对身份与记录，目标车机已设为未指定", ShadowToast.getTextOfLatestToast())
        // Only car …02's file survives, so both A车's identity file and its .bak were removed.
        assertEquals(listOf("bt_aabbccddee02"), dir.list()!!.toList())
        // Paired-car entries are stored as "MAC|…" strings, so only the part before the bar is
        // compared.
        assertEquals(listOf("AA:BB:CC:DD:EE:02"), SettingsStore.pairedCars.map { it.substringBefore('|') })
        // A车 was the target car, so clearing it also unsets the target.
        assertEquals(null, SettingsStore.targetCarMac)
        rule.onNodeWithText("A车").assertDoesNotExist()
    }

    @Test
    fun enhancedDiscoveryStartsAnAssociationAndTimesOut() {
        val app = rule.activity.application
        // Grants the permission and feature that enhanced discovery needs, and sets up a bonded
        // car named X5 so the list has a row to tap.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val car = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(car).setName("X5")
        shadowOf(adapter).setBondedDevices(setOf(car))
        SettingsStore.addPairedCar("AA:BB:CC:DD:EE:01", "X5")
        open("我的车机")
        tap("点击列表中的车机，选择并授权增强发现")
        rule.onNodeWithText("已配对 · 刚刚").assertExists()
        rule.onNodeWithText("X5").performClick()
        rule.waitForIdle()
        // Tapping the car makes it the target before the association is requested.
        assertEquals("AA:BB:CC:DD:EE:01", prefs.getString("target_car_mac", null))
        val manager = app.getSystemService(CompanionDeviceManager::class.java)
        assertTrue(shadowOf(manager).lastAssociationRequest != null)
        // No confirmation from the system within 30 s: the request fails.
        rule.mainClock.advanceTimeBy(30_000L)
        rule.onNodeWithText("增强发现授权超时，请确认车机蓝牙已开启，再点击该车机重试").performScrollTo().assertExists()
    }
}
