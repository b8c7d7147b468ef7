package io.github.alletro.carui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** The car home screen as the car's display shows it, and its pages switched from the dock. */
@RunWith(RobolectricTestRunner::class)
class CarHomeScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun idle() = ShadowLooper.idleMainLooper()

    private fun tapDock(description: String) {
        rule.onNodeWithContentDescription(description).performClick()
        rule.waitForIdle()
    }

    @Test
    fun homeShowsClockDockAndCardsAndTheDockSwitchesPages() {
        val before = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        rule.setContent { CarHomeScreen() }
        val after = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        rule.waitUntil(5_000) {
            listOf(before, after).any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        for (dock in listOf("地图", "音乐", "设置", "更多应用")) rule.onNodeWithContentDescription(dock).assertExists()
        // With no media session the music card shows its placeholder; the map card its status.
        rule.onNodeWithText("听点喜欢的").assertExists()
        rule.onNodeWithText("连接你的音乐").assertExists()
        rule.onNodeWithText("连接音乐").assertExists()
        rule.onNodeWithText("正在打开地图…").assertExists()

        tapDock("设置")
        rule.onNodeWithText("默认地图").assertExists()
        tapDock("返回首页")
        rule.onNodeWithText("听点喜欢的").assertExists()

        tapDock("更多应用")
        rule.onNodeWithText("返回车机").performClick()
        rule.waitForIdle()
        // The stand-in core has no car attached, so nothing was queued.
        assertEquals("尚未连接车机", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("关于应用").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("0.1.0.591").assertExists()
        rule.onNodeWithText("AlleTro 开发者").assertExists()
        // Back from about returns to the apps page, the home button to the cards.
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("返回车机").assertExists()
        tapDock("返回首页")
        rule.onNodeWithText("连接音乐").assertExists()
    }
}
