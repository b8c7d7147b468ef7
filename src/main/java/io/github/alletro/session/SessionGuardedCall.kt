package io.github.alletro.session

import app.carplay.discovery.EndpointInfo

/**
 * Session-scoped callbacks that capture the session id they were created for.
 */
internal sealed class SessionGuardedCall(protected val sessionId: Long) : () -> Any? {

    /**
     * Runs [block] only while music is active for [sessionId] and logs whether it was accepted.
     */
    class DeferredStart(
        sessionId: Long,
        private val block: () -> Any?,
    ) : SessionGuardedCall(sessionId) {
        override fun invoke(): Any? {
            // The && short-circuits, so block runs only while music is active and the session is
            // unchanged. A non-Boolean result throws ClassCastException.
            val accepted = SessionManager.running.get() &&
                SessionManager.attempt == sessionId &&
                block() as Boolean
            // The session-changed label is also logged when block itself returned false.
            SessionManager.logDebug(if (accepted) "music-thread-accepted" else "music-thread-session-changed")
            return accepted
        }
    }

    /**
     * Marks the start for [sessionId] and returns the config string produced by [block].
     */
    class SendStart(
        sessionId: Long,
        private val block: () -> Any?,
    ) : SessionGuardedCall(sessionId) {
        override fun invoke(): Any? {
            // The start is marked before block runs, so it is recorded even if block throws or
            // returns null.
            SessionManager.markRustStart(sessionId)
            return block() as String?
        }
    }

    /**
     * Reports whether [endpoint] is still the current endpoint of the active session
     * on the current network.
     */
    class ResolveEndpoint(
        sessionId: Long,
        private val endpoint: EndpointInfo,
    ) : SessionGuardedCall(sessionId) {
        /**
         * The endpoint is compared by reference, so an equal but different endpoint object counts
         * as stale.
         */
        override fun invoke(): Any? {
            return SessionManager.attempt == sessionId &&
                SessionManager.running.get() &&
                SessionManager.endpoint === endpoint &&
                SessionManager.currentNetwork == endpoint.network
        }
    }
}
