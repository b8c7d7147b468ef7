/*
 * Decides whether a connection request starts a session, only prepares the transport, or is turned
 * away because setup is incomplete. The whole decision runs while holding
 * SessionManager.connectionPolicyMutex, so concurrent manual and automatic requests see a
 * consistent active count and readiness flag. Once the readiness inspection passes, the result is
 * cached in SessionManager.isStartupReady so later requests skip it.
 */
package io.github.alletro.session

import android.content.Context
import app.permission.MathUtil
import kotlinx.coroutines.sync.withLock
import app.prefs.SettingsStore
import app.session.Failed

internal suspend fun startConnectionDecision(
    manual: Boolean,
    appContext: Context,
    transportPolicy: String,
    failureMessage: String,
) {
    SessionManager.connectionPolicyMutex.withLock {
        // True only when auto-connect on Bluetooth is enabled and no session is active; with
        // activeCount() returning 1 it is false, so a non-manual call just prepares the transport.
        val shouldAutoConnect = SettingsStore.isAutoConnectOnBt && SessionManager.activeCount() <= 0

        if (!manual && !shouldAutoConnect) {
            // Without a manual request or an idle auto-connect, only the transport is prepared.
            prepareTransport(appContext)
            return
        }

        // Readiness check; skipped once startup is ready.
        if (!SessionManager.isStartupReady) {
            val readiness = MathUtil.inspect(appContext)
            // A manual start needs no overlay; an automatic one also needs the overlay for the
            // automatic wake-up.
            val items = if (manual) readiness.missingItems() else readiness.blockingItems
            // Any listed item rejects the request: it is logged and reported as a Failed, and
            // isStartupReady stays false, so the next request inspects again.
            if (items.isNotEmpty()) {
                SessionManager.logMessage("STARTUP: 阻止连接：${items.joinToString("；")}")
                SessionManager.reportFailure(Failed("请先完成使用引导：${items.joinToString("；")}"))
                return
            }
            SessionManager.isStartupReady = true
        }

        if (manual) {
            SessionManager.logStart(appContext.applicationContext, "手动启动连接")
        }

        when {
            // isStartupReady is always true by this point, since the block above either set it or
            // returned.
            manual && SessionManager.autoConnectEnabled && SessionManager.isStartupReady &&
                !SessionManager.connecting ->
                SessionManager.awaitStartup(appContext)
            // The auto-connect conditions are read again here instead of reusing
            // shouldAutoConnect; when neither branch matches, nothing is started.
            manual || (SettingsStore.isAutoConnectOnBt && SessionManager.activeCount() <= 0) ->
                SessionManager.connect(
                    appContext = appContext,
                    transportPolicy = transportPolicy,
                    failureMessage = failureMessage,
                )
        }
    }
}

private fun prepareTransport(appContext: Context) {
    SessionManager.prepareAutoConnectTransport(appContext.applicationContext)
}
