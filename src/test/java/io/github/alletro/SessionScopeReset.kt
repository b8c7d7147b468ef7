package io.github.alletro

import io.github.alletro.session.SessionManager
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
 * ends it. Registered in META-INF/services for Robolectric's environment.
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
    }

    private companion object {
        var programRan = false
    }
}
