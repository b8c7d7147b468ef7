package io.github.alletro

import android.util.Log
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import io.github.alletro.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The start command's run: does what the launcher does (the Application from the manifest, then
 * MainActivity), prints every text the first screen shows, one per line, and fails if an exception
 * was logged. Run with `mvn -B -o test -Dtest=LaunchRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        ShadowLooper.idleMainLooper()
        rule.waitForIdle()
        val nodes = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        println("---- first screen ----")
        nodes.forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }
        println("---- end ----")
        val errors = ShadowLog.getLogs().filter { it.throwable != null || it.type >= Log.ERROR }
        errors.forEach { println("LOGGED: ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
        assertTrue("exceptions were logged", errors.none { it.throwable != null })
    }
}
