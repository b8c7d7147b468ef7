package io.github.alletro.carui

import android.app.Application
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class CarScreenSpeechTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun end() {
        CarSpeechValidation.cancel()
        RustCoreBridge.nativeStop()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The car's microphone PCM (as the native core delivers it for the current voice token) goes to
     * the phone's speech recognizer; its result is the panel's final text, which is offered to XiaoAi.
     */
    @Test
    fun carMicrophonePcmReachesTheSpeechStateAndTheVoiceKeyWakesTheAssistant() {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        val listener = SessionManager.rustListener
        // The stand-in core hands out a new voice token on each ask; the PCM carries the next one.
        var owner = RustCoreBridge.nativeVoiceKeyToken()
        listener.onMicrophonePcm(++owner, 7L, ByteArray(3200) { 1 }, 16000, false)
        // A packet of a stale voice token is dropped (its check took a token too).
        listener.onMicrophonePcm(owner - 5, 7L, ByteArray(640), 16000, false)
        owner++
        listener.onMicrophonePcm(++owner, 7L, ByteArray(1600) { 2 }, 16000, true)
        ShadowLooper.idleMainLooper()
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertNotNull(shadowOf(recognizer).lastRecognizerIntent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, android.os.ParcelFileDescriptor::class.java))
        val deadline = System.currentTimeMillis() + 5_000
        while (CarSpeechValidation.state.value.bytesWritten < 4800 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(4800L, CarSpeechValidation.state.value.bytesWritten)
        assertTrue(CarSpeechValidation.state.value.active)

        shadowOf(recognizer).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("导航去公司")) },
        )
        val state = CarSpeechValidation.state.value
        assertEquals("导航去公司", state.text)
        assertTrue(state.final && !state.active)
        // XiaoAi is not installed here: sending reports why.
        CarSpeechValidation.sendFinalText(app)
        assertTrue(CarSpeechValidation.state.value.message.startsWith("发送失败"))
        // The car's voice key wakes the phone's assistant through Shizuku, which is not running here.
        listener.onVoiceAssistant()
        val until = System.currentTimeMillis() + 5_000
        while (SessionManager.sessionState.value.recentLogs.none { "VOICE-KEY: 无法唤醒手机助手" in it } && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(SessionManager.sessionState.value.recentLogs.any { "VOICE-KEY: 无法唤醒手机助手：Shizuku 未就绪" in it })
    }
}
