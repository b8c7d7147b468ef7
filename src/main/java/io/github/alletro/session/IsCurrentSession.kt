/*
 * Returns true only while the manager runs, is active and its current attempt equals this session
 * id.
 */
package io.github.alletro.session

class IsCurrentSession(
    private val sessionId: Long
) : () -> Boolean {
    override fun invoke(): Boolean =
        SessionManager.running.get() &&
            SessionManager.active &&
            SessionManager.currentAttempt == sessionId
}
