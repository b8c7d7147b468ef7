package app.car.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import shizuku.shell.ShizukuTools
import shizuku.shell.dropServer
import shizuku.shell.handServer

/** The Shizuku rows, with Shizuku's server running: 权限与后台's status card and the home tab's 本机状态. */
@RunWith(RobolectricTestRunner::class)
class ShizukuStatusTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun serverRunning() {
        handServer(app)
    }

    @After
    fun stop() = dropServer(app)

    private fun open(category: String) {
        rule.onNode(hasText("设置") and isSelectable()).performClick()
        rule.onNodeWithText(category).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun awaitText(text: String) = rule.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** 权限与后台 shows the running server unauthorised; 请求授权 brings the manager's answer and the card turns ready. */
    @Test
    fun permissionsCardShowsTheRunningServerAndItsGrant() {
        open("权限与后台")
        rule.onNodeWithText("Shizuku 服务在运行").performScrollTo().assertExists()
        rule.onNodeWithText("未授权").assertExists()
        tap("请求授权")
        awaitText("Shizuku 已授权")
        rule.onNodeWithText("已就绪").assertExists()
    }

    /** Once the user has allowed AlleTro in Shizuku, 画面与声音's 重新检查授权 refreshes the home tab's row to ready. */
    @Test
    fun homeRowShowsShizukuReadyAfterTheGrant() {
        rule.onNodeWithText("Shizuku 未就绪").assertExists()
        ShizukuTools.requestPermission2 {}
        open("画面与声音")
        tap("重新检查授权")
        rule.onNode(hasText("首页") and isSelectable()).performClick()
        awaitText("Shizuku 已就绪")
    }
}
