package io.github.alletro.session

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.util.Log
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.github.alletro.autowake.CarWakeSystem
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import shizuku.shell.dropServer
import shizuku.shell.handServer

/**
 * The CarWith run: starts the program as the launcher does with CarWith installed. Without Shizuku the
 * user chooses CarWith in 画面与声音 and the car connects (the connect flow's native step), then leaves;
 * then Shizuku's server stand-in (stubs/shizuku) is handed to the library as its manager app does, the
 * user allows AlleTro and the car connects again; last, with the map app installed, the user chooses the
 * car UI and the car connects once more. Prints each connection's CarWith log (the activity the system
 * was asked to start without Shizuku), the Shizuku rows, the car UI's playback capture (the shell uid's
 * audio routing and the device's recorder are the system's part) and any error the program logged.
 * Run with `mvn -B -o test -Dtest=CarWithRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class CarWithRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val app = rule.activity.application
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.miui.carlink"; versionName = "1.2" })
        open("画面与声音")
        rule.onNodeWithText("选择 CarWith").performScrollTo().performClick()
        println("---- 无 Shizuku：已选择 CarWith ----")
        connect("CARWITH-DIAG") { "CARWITH" in it }
        println("系统收到的启动请求：${shadowOf(app).nextStartedActivity?.component?.flattenToString()}")
        end()

        handServer(app)
        open("画面与声音")
        rule.onNodeWithText("申请 Shizuku 授权").performScrollTo().performClick()
        waitFor { rule.onAllNodes(hasText("选择自绘车机 UI")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("首页") and isSelectable()).performClick()
        waitFor { rule.onAllNodes(hasText("Shizuku 已就绪")).fetchSemanticsNodes().isNotEmpty() }
        println("---- Shizuku 已就绪，画面来源 CarWith ----")
        connect("CARWITH-DIAG: system_events") { "CARWITH" in it || "SHIZUKU" in it }
        end()

        val mapApp = ApplicationInfo().apply { packageName = "com.autonavi.minimap"; uid = 10234; enabled = true }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = mapApp.packageName; applicationInfo = mapApp })
        // The shell uid the Shizuku user service runs as may route audio; the device's recorder gives 20 ms every 20 ms.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_ROUTING)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int =
                sizeInBytes.also { Thread.sleep(20) }
        })
        open("画面与声音")
        rule.onNodeWithText("选择自绘车机 UI").performScrollTo().performClick()
        println("---- Shizuku 已就绪，画面来源自绘车机 UI，已装高德地图（uid=${mapApp.uid}） ----")
        connect("CARUI-AUDIO") { "CARUI-AUDIO" in it }
        end()
        dropServer(app)
        ShadowAudioRecord.clearSource()
        println("---- end ----")
        val errors = ShadowLog.getLogs().filter { it.throwable != null || it.type >= Log.ERROR }
        errors.forEach { println("LOGGED: ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
        assertTrue("exceptions were logged", errors.none { it.throwable != null })
    }

    /** The car connects; prints the [shown] lines once a line with [last] is logged. */
    private fun connect(last: String, shown: (String) -> Boolean) {
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        CarWakeSystem.settle()
        val mark = CarWakeSystem.mark()
        assertTrue(SessionManager.startNative("{}", -1))
        waitFor { CarWakeSystem.since(mark).any { last in it } }
        CarWakeSystem.since(mark).filter(shown).forEach(::println)
    }

    /** The car leaves; prints what its end logged about CarWith and the capture. */
    private fun end() {
        val mark = CarWakeSystem.mark()
        RustCoreBridge.nativeStop()
        waitFor { !SessionManager.running.get() && !SessionManager.isActive() }
        CarWakeSystem.since(mark).filter { "CARWITH" in it || "CARUI-AUDIO" in it || "SESSION" in it }.forEach(::println)
    }

    private fun open(category: String) {
        rule.onNode(hasText("设置") and isSelectable()).performClick()
        rule.onNodeWithText(category).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue("timed out: ${SessionManager.sessionState.value.recentLogs.takeLast(8)}", condition())
    }
}
