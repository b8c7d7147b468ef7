/*
 * Passes the application context, not the given one, to SessionManager.initializeContext with
 * "companion", false and the currentAttempt read at call time.
 */
package io.github.alletro.session

import android.content.Context

class ContextInitCoroutine(private val context: Context) {

    suspend fun start() {
        val applicationContext = context.applicationContext
        SessionManager.initializeContext(
            applicationContext,
            "companion",
            false,
            SessionManager.currentAttempt
        )
    }
}
