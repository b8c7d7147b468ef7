package io.github.alletro.carui

import android.graphics.Point
import android.hardware.display.DisplayManager
import android.util.Log
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import io.github.alletro.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The car screen's run: starts the program as the launcher does (AlleTroApp, MainActivity), takes
 * the connect flow's native step (SessionManager.startNative; the native stand-in then reports
 * connected), starts the activity the caster asked for on the car's display as the system would
 * ([CarScreenSystem]), and prints that display, the texts the car home screen shows on it, and the
 * car UI log. The device's encoder surface is [CarScreenCodecShadow]. Run with
 * `mvn -B -o test -Dtest=CarScreenRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class CarScreenRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        ShadowLooper.idleMainLooper()
        // The Application's own start (auto mode, on the session scope) ends before the car connects.
        io.github.alletro.autowake.CarWakeSystem.settle()
        assertTrue(SessionManager.startNative("{}", -1))
        val deadline = System.currentTimeMillis() + 10_000
        while (!CarUiCaster.running &&
            System.currentTimeMillis() < deadline
        ) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        println("---- car screen ----")
        val display = rule.activity.getSystemService(DisplayManager::class.java)!!.getDisplay(CarUiCaster.displayId)
        if (display != null) {
            val size = Point().also { display.getRealSize(it) }
            println("display ${display.displayId} \"${display.name}\" ${size.x}x${size.y} dpi=${CarUiCaster.DPI} running=${CarUiCaster.running}")
            val home = CarScreenSystem.startCarHome(rule.activity.application)
            rule.waitForIdle()
            println("CarHomeActivity on display ${home.get().display?.displayId}:")
            val root = home.get().window.decorView.findViewTreeRoot() as RootForTest
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            texts(root.semanticsOwner.unmergedRootSemanticsNode).forEach { println("  $it") }
            home.pause().stop().destroy()
        }
        SessionManager.sessionState.value.recentLogs.filter { "CARUI" in it || "CORE:" in it }.forEach(::println)
        println("---- end ----")
        RustCoreBridge.nativeStop()
        ShadowLooper.idleMainLooper()
        val errors = ShadowLog.getLogs().filter { it.throwable != null || it.type >= Log.ERROR }
        errors.forEach { println("LOGGED: ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
        assertTrue("exceptions were logged", errors.none { it.throwable != null })
    }
}

/** The Compose root under this view (the car home screen's content). */
private fun View.findViewTreeRoot(): View? =
    if (this is RootForTest) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findViewTreeRoot() } }
