/*
 * Resets the session by delegating straight to resetSession.
 */
package io.github.alletro.session

suspend fun SessionManager.reset() {
    resetSession()
}
