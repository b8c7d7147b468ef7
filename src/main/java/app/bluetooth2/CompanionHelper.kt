/*
 * Shared singleton state and helpers for companion device associations: a background handler, the
 * session state tracking the active ticket, and calls that query, drop and observe the app's
 * associations through CompanionDeviceManager. Only the association for SettingsStore.targetCarMac
 * is kept. refreshObservation removes every other association and starts or stops presence
 * observation according to the auto-connect setting. handleAssociationCreated and completeRequest
 * end a request, and completeRequest clears the active ticket under the sessionState lock before
 * it cancels the timeout and delivers the message. Calls on the manager run inside runCatching, so
 * their failures are logged or ignored rather than thrown.
 */
package app.bluetooth2

import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import app.pairing.PairingRequest
import app.prefs.ObservationManager
import app.prefs.SettingsStore
import io.github.alletro.session.SessionManager
import io.github.alletro.session.SessionState
import java.util.Locale

internal object CompanionHelper {
    /**
     * Created on first use, on its own started HandlerThread; request timeout tasks are removed
     * from this handler.
     */
    internal val handler by lazy { Handler(HandlerThread("hu_companion").apply { start() }.looper) }

    internal val sessionState = SessionState()

    internal var pendingRequest: PairingRequest? = null
    internal var cachedMac: String? = null
    internal var cachedId: Long? = null

    internal fun logAndInvoke(result: (String) -> Unit, message: String) {
        SessionManager.log("COMPANION: $message")
        result(message)
    }

    /**
     * Needs API 33 and the companion device setup feature; without them the methods below return
     * early with an empty set, false, or nothing done.
     */
    internal fun isCompanionSupported(context: Context): Boolean = Build.VERSION.SDK_INT >= 33 && context.packageManager.hasSystemFeature(
        PackageManager.FEATURE_COMPANION_DEVICE_SETUP
    )

    /**
     * Returns the MACs of the app's associations, uppercased with Locale.ROOT; associations
     * without a MAC are skipped, and a missing manager or any exception gives an empty set.
     */
    internal fun getAssociatedMacs(context: Context): Set<String> {
        if (!isCompanionSupported(context)) return emptySet()
        return runCatching {
            val manager = context.getSystemService(CompanionDeviceManager::class.java)
            manager?.myAssociations?.mapNotNull {
                @Suppress("DEPRECATION") it.deviceMacAddress?.toString()?.uppercase(Locale.ROOT)
            }?.toSet().orEmpty()
        }.getOrDefault(emptySet())
    }

    internal fun isCurrentDeviceAssociated(context: Context): Boolean {
        // False when no target car is set.
        val target = SettingsStore.targetCarMac ?: return false
        return getAssociatedMacs(context).any { target.equals(it, ignoreCase = true) }
    }

    internal fun disassociateAll(context: Context) {
        if (!isCompanionSupported(context)) return
        val manager = context.getSystemService(CompanionDeviceManager::class.java) ?: return
        runCatching {
            // Presence observation is stopped before each disassociation; a failed stop is
            // ignored, but a failed disassociate ends the loop and is logged.
            manager.myAssociations.forEach { info ->
                @Suppress("DEPRECATION") val mac = info.deviceMacAddress?.toString()
                if (mac != null) {
                    runCatching { manager.stopObservingDevicePresence(mac) }
                }
                @Suppress("DEPRECATION")
                manager.disassociate(info.id)
            }
        }.onFailure {
            SessionManager.log("COMPANION: 解除关联失败：${it.message}")
        }
        // Runs even after a logged failure, but not when the method returned early.
        ObservationManager.refresh()
    }

    internal fun disassociateMac(context: Context, mac: String) {
        if (!isCompanionSupported(context)) return
        val manager = context.getSystemService(CompanionDeviceManager::class.java) ?: return
        runCatching {
            manager.myAssociations.filter {
                // Associations without a MAC never match, because equals against null is false.
                @Suppress("DEPRECATION") mac.equals(it.deviceMacAddress?.toString(), ignoreCase = true)
            }.forEach { info ->
                runCatching { manager.stopObservingDevicePresence(mac) }
                @Suppress("DEPRECATION")
                manager.disassociate(info.id)
            }
        }.onFailure {
            SessionManager.log("COMPANION: 解除该车机关联失败 ${it.message}")
        }
    }

    internal fun refreshObservation(context: Context): Boolean {
        if (!isCompanionSupported(context)) return false
        val manager = context.getSystemService(CompanionDeviceManager::class.java) ?: return false
        // True only if every association was handled; the first exception stops the loop and
        // returns false.
        return runCatching {
            // With no target set, no MAC matches, so every association is stopped and removed.
            val target = SettingsStore.targetCarMac
            manager.myAssociations.forEach { info ->
                @Suppress("DEPRECATION") val mac = info.deviceMacAddress?.toString() ?: return@forEach
                // Associations for other head units are dropped
                if (!mac.equals(target, ignoreCase = true)) {
                    runCatching { manager.stopObservingDevicePresence(mac) }
                    @Suppress("DEPRECATION")
                    manager.disassociate(info.id)
                    return@forEach
                }
                // Unlike the branch above, a failure here is not caught per device and aborts the
                // whole refresh.
                if (SettingsStore.isAutoConnectOnBt) {
                    manager.startObservingDevicePresence(mac)
                } else {
                    manager.stopObservingDevicePresence(mac)
                }
            }
        }.onFailure {
            SessionManager.log("COMPANION: 系统观察更新失败：${it.message}；继续使用 ACL/Wi-Fi 唤醒")
        }.isSuccess
    }

    internal fun handleAssociationCreated(request: PairingRequest, info: AssociationInfo) {
        val context = request.context
        if (!isCompanionSupported(context)) return
        @Suppress("DEPRECATION") val mac = info.deviceMacAddress?.toString()

        if (sessionState.isActive(request.ticket)) {
            // The MAC must match both the current target and the ticket's address; for example, a
            // ticket for one car after the target changed to another car leads to disassociation
            // and the target-changed message.
            if (mac != null && mac.equals(SettingsStore.targetCarMac, ignoreCase = true) && mac.equals(request.ticket.address, ignoreCase = true)) {
                // Recorded so that a later callback for the same association id is ignored by the
                // late-association check below.
                request.associationId = info.id
                val observationAccepted = refreshObservation(context)
                ObservationManager.refresh()
                completeRequest(
                    request, if (!observationAccepted) {
                        "增强发现已授权，但系统观察更新失败，请查看诊断日志"
                    } else if (SettingsStore.isAutoConnectOnBt) {
                        "增强发现已授权"
                    } else {
                        "增强发现已授权，开启上车自动连接后生效"
                    }
                )
                return
            }
            runCatching {
                context.getSystemService(CompanionDeviceManager::class.java)?.disassociate(info.id)
            }
            completeRequest(request, "目标车机已变化，请重新申请增强发现")
            return
        }
        // Late association after the request ended: keep it only for the current target
        if (request.associationId == info.id) return
        if (mac != null && mac.equals(SettingsStore.targetCarMac, ignoreCase = true)) {
            refreshObservation(context)
            ObservationManager.refresh()
        } else {
            runCatching {
                context.getSystemService(CompanionDeviceManager::class.java)?.disassociate(info.id)
            }
        }
    }

    internal fun completeRequest(request: PairingRequest, message: String) {
        // Checking and clearing the ticket under the lock makes the request finish once; a call
        // for a ticket that is no longer active returns without side effects.
        synchronized(sessionState) {
            if (sessionState.activeTicket != request.ticket) return
            sessionState.activeTicket = null
        }
        request.timeoutTask?.let(handler::removeCallbacks)
        // Compared by identity, so only this exact request object is cleared.
        if (pendingRequest === request) pendingRequest = null
        SessionManager.log("COMPANION: $message")
        request.resultSink(message)
    }
}
