/*
 * Drives MainActivity's Compose screens under Robolectric, checking that the home and settings
 * pages show their texts and that taps and text entries end up in SettingsStore's preferences,
 * SessionManager's state, toasts or started intents. Each test starts from the activity the rule
 * launches, moves by clicking tab and section labels, then asserts on node texts, preference keys
 * or what the activity asked the system for. Work that finishes off the main thread is awaited
 * with waitUntil while the main looper is idled, so posted refreshes and toasts arrive. Checks
 * that would need network, the update check and the car list refresh, expect their failure paths.
 */
package io.github.alletro.ui

import android.app.Application
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.prefs.SettingsStore
import app.session.Connected
import io.github.alletro.session.SessionManager
import io.github.alletro.AlleTroApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import update.Failed
import update.UpdateChecker

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Launches MainActivity before each test; rule.activity and its application are what every
     * test reads and changes.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** What the program's start runs on the session scope (auto mode) ends before the test's environment goes. */
    @After
    fun settle() = io.github.alletro.autowake.CarWakeSystem.settle()

    @Test
    fun startShowsTheFirstScreen() {
        // The application must be the program's own class, so whatever its start sets up is
        // present for every other test.
        assertTrue(ApplicationProvider.getApplicationContext<Application>() is AlleTroApp)
        // Tabs, then the home sections: setup status, permission guide, link status (idle),
        // snapshot, and the diagnostics placeholder of an unconnected link.
        listOf("首页", "设置", "启动条件", "1. 设置权限", "车机连接", "未连接", "启动连接", "本机状态", "连接阶段")
            .forEach { rule.onNodeWithText(it, useUnmergedTree = true).assertExists() }
    }

    @Test
    fun autoConnectTurnsOffFromTheHomeTabAndStaysOffWhileConditionsAreMissing() {
        // Pins the starting value, so the single click below is known to switch the setting off
        // rather than on.
        assertTrue(SettingsStore.isAutoConnectOnBt)
        rule.onNodeWithText("上车自动连接").performScrollTo().performClick()
        // The toggle task runs off the main thread; its refresh reaches the screen through the main looper.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
        // Once the toggle shows off, the saved setting must have followed it.
        assertFalse(SettingsStore.isAutoConnectOnBt)
        // With start conditions missing, the toggle stays disabled, so it cannot be turned back on
        // from the screen.
        rule.onNode(isToggleable()).assertIsNotEnabled()
        // Turning it back on is refused while start conditions are missing.
        SessionManager.setAutoConnectOnBt(rule.activity, true)
        // The refusal is only visible as a STARTUP line in the session's recent logs; the loop
        // waits up to 10 s for it.
        rule.waitUntil(10_000) { SessionManager.sessionState.value.recentLogs.any { "STARTUP: 无法开启自动上车连接" in it } }
        // The refused call must leave the saved setting off.
        assertFalse(SettingsStore.isAutoConnectOnBt)
    }

    @Test
    fun themeModeIsChosenAndTheThemeFollows() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("主题与外观").performClick()
        rule.onNodeWithText("当前：深色主题").assertExists()
        rule.onNodeWithText("HyperOS 风格浅色").performClick()
        // The choice is saved at once under app_theme_mode, as the check runs without waiting.
        assertEquals("light", SettingsStore.requirePrefs().getString("app_theme_mode", null))
        rule.onNodeWithText("当前：HyperOS 风格浅色主题").assertExists()
    }

    @Test
    fun pictureAndSoundChoicesAreSaved() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("画面与声音").performClick()
        rule.onNodeWithText("HEVC 优先").performScrollTo().performClick()
        rule.onNodeWithText("AAC 优先").performScrollTo().performClick()
        rule.onNodeWithText("30 fps").performScrollTo().performClick()
        // A width below 320 stays in the field only; 1280 is saved.
        rule.onNodeWithText("1920").performTextReplacement("200")
        // 200 is below the 320 minimum, so no video_width key may exist yet.
        assertFalse(SettingsStore.requirePrefs().contains("video_width"))
        // The field is now found by the text 200, because the previous replacement changed what it
        // shows.
        rule.onNodeWithText("200").performTextReplacement("1280")
        val prefs = SettingsStore.requirePrefs()
        // Codecs are stored as strings, fps and width as ints; the 0 defaults would show up if a
        // key were missing.
        assertEquals(listOf("hevc", "aac", 30, 1280), listOf(prefs.getString("video_codec", null), prefs.getString("audio_codec", null), prefs.getInt("video_fps", 0), prefs.getInt("video_width", 0)))
    }

    @Test
    fun updateCheckTakesItsFailurePathWithoutNetwork() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("当前版本").assertExists()
        rule.onNodeWithText("检查更新").performScrollTo().performClick()
        // This Failed is the update checker's state, not the session link's; the wait allows 15 s
        // for the request to fail.
        rule.waitUntil(15_000) { UpdateChecker.updateState.value is Failed }
        rule.onNodeWithText("检查失败", substring = true).assertExists()
    }

    @Test
    fun permissionsPageRequestsWhatIsMissingAndOpensPages() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("权限与后台").performScrollTo().performClick()
        rule.onNodeWithText("补授缺失权限").performScrollTo().performClick()
        // Reads the activity's latest runtime-permission request; containsAll lets it ask for more
        // than these two.
        val requested = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(requested.containsAll(listOf("android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS")))
        rule.onNodeWithText("系统权限页").performScrollTo().performClick()
        // nextStartedActivity takes the started intent off the queue, so the later checks read
        // only intents started after this one.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(rule.activity).nextStartedActivity.action)
        // Shizuku is not installed here: its card offers the release page.
        rule.onNodeWithText("未检测到 Shizuku").performScrollTo()
        rule.onNodeWithText("安装 Shizuku").performScrollTo().performClick()
        // The button's intent carries the release page as its data.
        assertEquals("https://github.com/RikkaApps/Shizuku/releases/latest", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test
    fun myCarChoosesTheProfileAndRefreshFailsWithoutNetwork() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("我的车机").performClick()
        rule.onNodeWithText("BMW ID6").performScrollTo().performClick()
        // The profile is saved by its id, while the screen confirms it by its display name.
        assertEquals("bmw_id6", SettingsStore.requirePrefs().getString("head_unit_profile", null))
        rule.onNodeWithText("已切换车机：BMW ID6").assertExists()
        rule.onNodeWithText("从 GitHub 更新车型列表").performScrollTo().performClick()
        // Any node containing the failure text ends the wait, which allows 15 s.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("失败：", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun targetCarRefusesAMalformedMacAndSavesAGoodOne() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("我的车机").performClick()
        rule.onNodeWithText("目标车机").performScrollTo().performClick()
        // A fragment of a MAC must be refused on save and leave target_car_mac unset.
        rule.onNodeWithText("蓝牙 MAC（AA:BB:CC:DD:EE:FF）").performTextReplacement("12:34")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.onNodeWithText("蓝牙 MAC 格式不正确").assertExists()
        assertFalse(SettingsStore.requirePrefs().contains("target_car_mac"))
        // Lowercase input is accepted and stored in upper case, as the next assertions check.
        rule.onNodeWithText("蓝牙 MAC（AA:BB:CC:DD:EE:FF）").performTextReplacement("aa:bb:cc:dd:ee:01")
        rule.onNodeWithText("车机名称（如 BMW X6 ID8.5）").performTextReplacement("X6")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        assertEquals("AA:BB:CC:DD:EE:01", SettingsStore.targetCarMac)
        // The saved car is listed as its name, a middle dot and its MAC.
        rule.onNodeWithText("X6 · AA:BB:CC:DD:EE:01").assertExists()
    }

    @Test
    fun advancedSavesTheManualBluetoothAddress() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("高级设置").performScrollTo().performClick()
        rule.onNodeWithText("自动").assertExists()
        rule.onNodeWithText("蓝牙 MAC（AA:BB:CC:DD:EE:FF）").performTextReplacement("aa:bb:cc:dd:ee:02")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // The manual address is saved upper-cased under manual_bt_mac.
        assertEquals("AA:BB:CC:DD:EE:02", SettingsStore.requirePrefs().getString("manual_bt_mac", null))
        rule.onNodeWithText("已保存，下次连接继续使用此地址").assertExists()
    }

    @Test
    fun allPairingIdentitiesAreClearedOnlyWhenDisconnected() {
        // Creates an identity file for the car's MAC, lowercase without colons, so the clearing
        // can be seen on disk.
        val identity = File(rule.activity.filesDir, "airplay_identity/bt_aabbccddee01").apply { parentFile!!.mkdirs(); writeText("id") }
        SettingsStore.addPairedCar("AA:BB:CC:DD:EE:01", "X6")
        // Forces the link to Connected through the session's state flow, so the first clearing
        // attempt must be refused.
        SessionManager.sessionState.value = SessionManager.sessionState.value.copy(link = Connected(0L, "X6"))
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("高级设置").performScrollTo().performClick()
        rule.onNodeWithText("清除全部配对身份").performScrollTo().performClick()
        rule.onNodeWithText("清除全部").performClick()
        // The toast arrives through the main looper; idling it inside the wait lets it be posted.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请先断开连接，再重置配对身份", ShadowToast.getTextOfLatestToast())
        assertTrue(identity.exists())
        // Ends the session, so the link no longer reads Connected and the second attempt may
        // proceed.
        SessionManager.stopSession(null)
        rule.onNodeWithText("清除全部配对身份").performScrollTo().performClick()
        rule.onNodeWithText("清除全部").performClick()
        // A count of 2 means the second attempt showed exactly one more toast after the refusal.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.shownToastCount() == 2 }
        assertEquals("已清除全部配对身份与记录，目标车机已设为未指定", ShadowToast.getTextOfLatestToast())
        // The whole identity directory goes, not just the one file, and the paired car list is
        // emptied.
        assertFalse(identity.parentFile!!.exists())
        assertTrue(SettingsStore.pairedCars.isEmpty())
    }

    @Test
    fun carWithIsChosenAndItsSettingsOpenWhenInstalled() {
        // Installing a package with this name is what enables the alternative car source in the
        // list below.
        shadowOf(rule.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.miui.carlink" })
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("画面与声音").performClick()
        rule.onNodeWithText("选择 CarWith").performScrollTo().performClick()
        assertEquals("carwith", SettingsStore.requirePrefs().getString("car_source", null))
        rule.onNodeWithText("已选择 CarWith").assertExists()
        rule.onNodeWithText("打开 CarWith 设置").performScrollTo().performClick()
        // The settings button starts an explicit component in that package, checked by class name.
        assertEquals("com.carwith.launcher.settings.phone.UCarScreenSettingsActivity", shadowOf(rule.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun screenSourceOffersTheShizukuStepAndNoCarWithHere() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("画面与声音").performClick()
        // With no such package installed, the option shows this notice and stays disabled.
        rule.onNodeWithText("未检测到可用的系统 CarWith（com.miui.carlink），当前设备无法选择此模式。").assertExists()
        rule.onNodeWithText("选择 CarWith").assertIsNotEnabled()
        rule.onNodeWithText("前往 GitHub 下载 Shizuku 最新版").performScrollTo().performClick()
        assertEquals("https://github.com/RikkaApps/Shizuku/releases/latest", shadowOf(rule.activity).nextStartedActivity.dataString)
    }
}
