/*
 * Stops one session attempt under SessionManager.mutex, serialised with AutoModeCoroutine. A
 * request that is stale or targets nothing stoppable is logged and dropped. Otherwise the attempt
 * is recorded as stopped and auto-connect is optionally paused. The pending start, endpoint and
 * pending cancel job are then torn down and SessionManager stops with the reason. Finally the
 * coroutine resumes listening, stops the session or re-enables auto start, then prepares again.
 */
package io.github.alletro.session

import app.link.AdapterNetwork
import app.link.AdapterRetrying
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import io.github.alletro.autowake.AutomaticConnectionResume
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class StopSessionCoroutine(
    private val attempt: Long,
    private val expectedAttempt: Long?,
    private val reason: String,
    private val userRequested: Boolean
) {

    suspend fun start() {
        SessionManager.mutex.withLock {
            // A non-null expectedAttempt that liveAttempts no longer considers live makes the
            // whole request a silent no-op.
            if (expectedAttempt != null && !SessionManager.liveAttempts.isLive(expectedAttempt)) {
                return@withLock
            }

            val currentAttempt = SessionManager.currentAttemptId
            val hasActiveSession = SessionManager.hasActiveSession()
            val link = SessionManager.sessionState.value.link
            val shouldAutoConnect = SettingsStore.isAutoConnectOnBt

            // E.g. attempt 3 while currentAttemptId is 4 is stale. A user stop is ignored when
            // there is no active session, the attempt is 0 or below, or the link is neither
            // AdapterNetwork nor AdapterRetrying. A user stop with auto-connect on also pauses it,
            // and anything else is a plain stop.
            val sessionEnded =
                when {
                    attempt != currentAttempt ->
                        rawByte.IGNORE_STALE

                    userRequested &&
                            (attempt <= 0L || !hasActiveSession ||
                                    link !is AdapterNetwork && link !is AdapterRetrying) ->
                        rawByte.IGNORE_INACTIVE

                    userRequested && shouldAutoConnect ->
                        rawByte.STOP_AND_PAUSE

                    else ->
                        rawByte.STOP
                }

            if (sessionEnded == rawByte.IGNORE_STALE ||
                sessionEnded == rawByte.IGNORE_INACTIVE
            ) {
                SessionManager.log(
                    "SESSION-CONTROL: 忽略停止请求 decision=$sessionEnded " +
                            "user=$userRequested expected=$attempt current=${SessionManager.currentAttemptId} " +
                            "state=${SessionManager.sessionState.value.link::class.java.simpleName}"
                )
                return@withLock
            }

            SessionManager.stoppedAttempts.record(attempt)
            // Only a user stop with auto-connect on pauses automatic connection. It saves the
            // pause period when an app context exists, clears ObservationManager and detaches the
            // transport's listener.
            if (sessionEnded == rawByte.STOP_AND_PAUSE) {
                SessionManager.autoConnectPause.begin()
                val appContext = SessionManager.appContext
                if (appContext != null) {
                    AutomaticConnectionResume.savePausePeriod(appContext)
                }
                ObservationManager.clear()
                val transport = SessionManager.transport
                if (transport != null) {
                    transport.session?.setGate("pauseSessions", false, false)
                    transport.listener = null
                }
                SessionManager.log(
                    "AUTO: 手动停止 attempt=$attempt，暂停自动建链 10 分钟；" +
                            "保留 iPhone SDP，手动启动将解除暂停"
                )
            }

            // 标记自动暂停（会话未连接时）
            SessionManager.autoPaused = !SessionManager.isConnected()
            // Teardown order: the pending start is cancelled and cleared and the endpoint closed.
            // pendingCancel is then cleared before its job is cancelled, so later reads see null.
            val pendingStart = SessionManager.pendingStart
            if (pendingStart != null) {
                pendingStart.cancel()
            }
            SessionManager.pendingStart = null
            val endpoint = SessionManager.endpoint
            if (endpoint != null) {
                endpoint.close()
            }
            val session = SessionManager.pendingCancel
            SessionManager.pendingCancel = null
            if (session != null) {
                session.cancel()
            }

            // Waits at most 5 s for the cancelled job while still holding the mutex; on timeout
            // the stop proceeds anyway.
            withTimeoutOrNull(5000L) {
                PendingSessionCancelCoroutine(session).start()
            }

            // With auto-connect on and no counted sessions left, the session returns to listening.
            // Otherwise canStopNow chooses between stopping outright and re-enabling auto start.
            val autoDisconnected = SettingsStore.isAutoConnectOnBt &&
                    SessionManager.activeCount() <= 0
            SessionManager.stopWithReason(
                reason = reason,
                autoDisconnect = autoDisconnected,
                manualStop = userRequested
            )
            if (autoDisconnected) {
                SessionManager.startListening()
            } else if (SessionManager.canStopNow()) {
                SessionManager.stopSession()
            } else {
                SessionManager.setAutoStart(true)
            }
            val context = SessionManager.appContext
            if (context != null) {
                SessionManager.prepare(context)
            }
        }
    }
}
