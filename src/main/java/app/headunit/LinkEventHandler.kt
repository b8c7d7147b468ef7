/*
 * Dispatches a one-argument callback by kind, casting input and target to the types that kind
 * expects. Kinds 0 and 1 request permissions or set auto-connect. Kinds 2 to 4 look up or select a
 * value and return it. Kind 5 finishes a pending broadcast result, kinds 6 and 7 log a link
 * synchronization payload, and any other kind compares two DNS records. Kinds that only cause
 * effects return Unit.
 */
package app.headunit

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.net.wifi.WifiManager
import app.carplay.discovery.DnsRecord
import app.carplay.discovery.SavedNetwork
import app.iap2.Iap2LinkSession
import app.iap2.IapSession
import app.iap2.SessionDescriber
import app.iap2.SynchronizationPayload
import app.permissions.PermissionUtils
import app.requirements.Requirement
import app.util.ResultCallback
import io.github.alletro.session.SessionManager
import io.github.alletro.spike.BluetoothDiscoveryWatchdog
import io.github.alletro.spike.ShellWifiSelection
import java.util.concurrent.atomic.AtomicReference

class LinkEventHandler(@JvmField val kind: Int, @JvmField val target: Any?) :
    Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        val result = Unit
        when (kind) {
            0 -> {
                val requirement = input as Requirement
                val permissions = PermissionUtils.permissionsFor(requirement)

                // Launches only when the requirement maps to at least one permission, so an empty
                // request is never started.
                if (permissions.isNotEmpty()) {
                    (target as ResultCallback).launch(permissions)
                }
            }

            1 -> {
                val enabled = input as Boolean
                SessionManager.setAutoConnectOnBt(target as Context, enabled)
            }

            2 -> {
                val address = input as String
                @Suppress("UNCHECKED_CAST")
                return (target as Set<BluetoothDevice>).firstOrNull { device ->
                    device.address.equals(address, ignoreCase = true)
                }?.name
            }

            3 -> {
                return BluetoothDiscoveryWatchdog.resolve(target as AtomicReference<*>, input as String)
            }

            4 -> {
                return ShellWifiSelection.select(target as WifiManager, input as SavedNetwork)
            }

            // The pending result is finished whenever a throwable arrives, whatever that throwable
            // is.
            5 -> {
                val exception = input as Throwable

                (target as BroadcastReceiver.PendingResult).finish()
            }

            6 -> {
                val synchronizationPayload = input as SynchronizationPayload
                val log = (target as Iap2LinkSession).log
                // Session descriptions are joined with the default ", " separator.
                val sessions = synchronizationPayload.sessions.joinToString(transform = SessionDescriber(4))
                log.invoke(
                    "LINK: \u91c7\u7eb3\u5bf9\u7aef\u4f1a\u8bdd\u8868 maxOutgoing=" + synchronizationPayload.maxOutgoing +
                        " maxLen=" + synchronizationPayload.maxLength + " sessions=" + sessions
                )
            }

            7 -> {
                val synchronizationPayload = input as SynchronizationPayload
                val log = (target as IapSession).log
                // localWindow is always logged as 32; it is not read from the payload.
                log.invoke(
                    "LINK sessions=" + synchronizationPayload.sessions.joinToString(transform = SessionDescriber(6)) +
                        " peerWindow=" + synchronizationPayload.maxOutgoing +
                        " localWindow=32 maxLength=" + synchronizationPayload.maxLength +
                        " retry=" + synchronizationPayload.retransmissionTimeoutMillis +
                        " maxRetries=" + synchronizationPayload.maxRetransmissions +
                        " ack=" + synchronizationPayload.acknowledgementTimeoutMillis +
                        " maxCumAck=" + synchronizationPayload.maxAcknowledgements
                )
            }

            else -> {
                val record = input as DnsRecord
                val obj = target as DnsRecord

                // Two records count as equal when owner, type and value all match; any other
                // fields are ignored.
                return record.owner == obj.owner && record.type == obj.type && record.value == obj.value
            }
        }
        return result
    }
}
