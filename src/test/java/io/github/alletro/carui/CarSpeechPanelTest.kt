package io.github.alletro.carui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The voice subtitle panel over the car screen, fed by the car's microphone. */
@RunWith(RobolectricTestRunner::class)
class CarSpeechPanelTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun idle() = ShadowLooper.idleMainLooper()

    @Test
    fun carMicShowsThePanelAndCancelHidesIt() {
        rule.setContent { CarSpeechPanel() }
        rule.onNodeWithText("语音字幕验证").assertDoesNotExist()
        // As RustListener hands on the car's microphone PCM: 16 kHz mono, 20 ms.
        CarSpeechValidation.receive(ApplicationProvider.getApplicationContext(), 7L, ByteArray(640), 16_000, false) { true }
        rule.onNodeWithText("语音字幕验证").assertExists()
        rule.onNodeWithText("正在识别车机语音（16000Hz）").assertExists()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("语音字幕验证").assertDoesNotExist()
    }
}
