package io.github.alletro.session

import android.content.pm.PackageInfo
import android.util.Log
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import shizuku.shell.dropServer
import shizuku.shell.handServer

/**
 * The CarWith run: starts the program as the launcher does with CarWith installed; Shizuku's server
 * stand-in (stubs/shizuku) is handed to the library as its manager app does; the user allows AlleTro
 * and chooses CarWith in 画面与声音; the car connects (the connect flow's native step).
 * Prints the Shizuku rows, the CarWith log and any error the program logged.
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
        handServer(app)
        open("画面与声音")
        rule.onNodeWithText("申请 Shizuku 授权").performScrollTo().performClick()
        waitFor { rule.onAllNodes(hasText("已选择自绘车机 UI")).fetchSemanticsNodes().isNotEmpty() }
        println("---- 画面与声音: Shizuku 已授权 ----")
        rule.onNodeWithText("选择 CarWith").performScrollTo().performClick()
        rule.onNode(hasText("首页") and isSelectable()).performClick()
        waitFor { rule.onAllNodes(hasText("Shizuku 已就绪")).fetchSemanticsNodes().isNotEmpty() }
        println("---- 首页: Shizuku 已就绪 ----")
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        waitFor { SessionManager.sessionState.value.recentLogs.any { "CARWITH-DIAG: system_events" in it } }
        SessionManager.sessionState.value.recentLogs.filter { "CARWITH" in it || "SHIZUKU" in it }.forEach(::println)
        println("---- end ----")
        RustCoreBridge.nativeStop()
        dropServer(app)
        val errors = ShadowLog.getLogs().filter { it.throwable != null || it.type >= Log.ERROR }
        errors.forEach { println("LOGGED: ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
        assertTrue("exceptions were logged", errors.none { it.throwable != null })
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
