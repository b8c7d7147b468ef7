package io.github.alletro

import androidx.compose.ui.platform.AndroidUiDispatcher
import io.github.alletro.session.SessionManager
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's part between two tests. Robolectric starts each test's program in the same process, where
 * what the last program still ran on the session scope (auto mode from its start, a connect attempt)
 * would meet the next program's start (Robolectric's Bluetooth adapter lock against its application
 * lock). That work is cancelled and awaited before the next program starts, as the end of a process
 * ends it. Compose's main dispatcher also outlives the test: a state write at a test's end (the stop's
 * ObservationManager refresh) had it post its run, which Robolectric's emptying of the main queue dropped,
 * and it would post none again, so no Compose test after it gets idle. That owed run is made here, as a
 * new process would start with a dispatcher that owes none. Registered in META-INF/services for
 * Robolectric's environment.
 */
class SessionScopeReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Before the first test no program has run.
        if (!programRan) {
            programRan = true
            return
        }
        val work = SessionManager.scope.coroutineContext.job.children.toList()
        work.forEach { it.cancel() }
        runBlocking { withTimeoutOrNull(2_000L) { work.joinAll() } }
        // Compose's main dispatcher exists once a Compose test has run; before that there is nothing owed.
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        if (!(field("Main\$delegate").get(null) as Lazy<*>).isInitialized()) return
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        if (field("scheduledTrampolineDispatch").getBoolean(dispatcher)) {
            (field("dispatchCallback").get(dispatcher) as Runnable).run()
        }
    }

    private companion object {
        var programRan = false
    }
}
