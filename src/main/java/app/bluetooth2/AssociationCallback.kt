/*
 * Receives the system's companion association callbacks for one pairing request and hands them to
 * CompanionHelper. A pending association opens the system confirmation only while this request's
 * ticket is still active and the target MAC is unchanged. Creation and failure go straight to the
 * helper, which ends the request through completeRequest.
 */
package app.bluetooth2

import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.content.IntentSender
import app.pairing.PairingRequest
import app.prefs.SettingsStore
import io.github.alletro.session.SessionManager

internal class AssociationCallback(
    private val ticket: Ticket,
    private val deviceMac: String,
    private val request: PairingRequest,
    private val timeoutTask: Runnable,
    private val onResult: (IntentSender) -> Unit
) : CompanionDeviceManager.Callback() {
    private val helper = CompanionHelper

    override fun onAssociationPending(intentSender: IntentSender) {
        val state = CompanionHelper.sessionState
        if (!state.isActive(ticket)) return
        // If the saved target car MAC changed since the request began, the request ends instead of
        // showing a confirmation; the comparison ignores case.
        if (!deviceMac.equals(SettingsStore.targetCarMac, ignoreCase = true)) {
            helper.completeRequest(request, "目标车机已变化，请重新申请增强发现")
            return
        }
        // Only the first pending callback for the active ticket opens the confirmation
        synchronized(state) {
            if (state.activeTicket != ticket || state.pending) return
            state.pending = true
        }
        // The timeout is cancelled once confirmation is offered, so the request is not ended while
        // the user decides.
        helper.handler.removeCallbacks(timeoutTask)
        SessionManager.log("COMPANION: 系统已提供关联确认入口")
        // An exception from onResult ends the request and includes the exception text.
        runCatching {
            onResult(intentSender)
        }.exceptionOrNull()?.let { throwable ->
            helper.completeRequest(request, "无法打开系统确认：" + throwable.message)
        }
    }

    override fun onAssociationCreated(info: AssociationInfo) {
        helper.handleAssociationCreated(request, info)
    }

    override fun onFailure(error: CharSequence?) {
        val message = "关联未完成：" + (error ?: "系统未找到车机")
        helper.completeRequest(request, message)
    }
}
