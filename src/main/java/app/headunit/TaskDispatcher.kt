/*
 * Runs one of several actions when called, chosen by kind, on two untyped values. Each branch
 * casts first and second to the types it needs, so a pair that does not match its kind throws
 * ClassCastException when invoked. The secondary constructor accepts second before the Context and
 * reorders the arguments. Most branches return Unit. Kinds 8, 9, 11, 12 and the else branch return
 * computed values: a pipeline result, an endpoint list, a device identifier or a Boolean. Kind 15
 * runs a multi-step binder handshake with a navigation link service and checks that the session is
 * still alive between calls.
 */
package app.headunit

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.SystemClock
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.bluetooth.discovery.DiscoverableController
import app.car.ui.CompanionScanCoroutine
import app.car.ui.TaskCallback
import app.carplay.discovery.CarPlayCtrlServer
import app.carplay.discovery.FailureReporter
import app.carplay.discovery.SavedNetwork
import app.carplay.discovery.WifiJoiner
import app.carplay.discovery.WifiNetworkCallback
import app.flow.EndpointCache
import app.iap2.CarPlayEndpoint
import app.iap2.TransportManager
import app.navigation.AuthFailureTask
import app.navigation.HudLinkHost
import app.navigation.HudLinkSession
import app.navigation.RegistrationResultTask
import app.permission.PermissionEntry
import app.util.PermissionHelper
import io.github.alletro.session.EngineEventListener
import io.github.alletro.session.HostPort
import io.github.alletro.session.SessionManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference
import update.Available
import shizuku.shell.ShizukuPhase
import shizuku.shell.ShizukuTools

// Shared callback: runs one of several actions on first/second, chosen by kind.
class TaskDispatcher(
    val first: Any?,
    val kind: Int,
    val second: Any?
): () -> Any? {
    
    /**
     * Forwards to the primary constructor as (context, kind, second), so this form always has a
     * Context in first.
     */
    constructor(second: Any?, context: Context, kind: Int) : this(context, kind, second)
        override fun invoke(): Any? {
            when (kind) {
            0 -> {
                val it = second as ActivityResultLauncher<Array<String>>
                val context = first as Context
                // Gathers the permissions for every missing group into one list. distinct() keeps
                // the first occurrence in order, so two groups that share a permission yield one
                // entry. The launcher runs only when at least one permission remains.
                val groups = PermissionHelper.getMissingPermissionGroups(context)
                val temp = arrayListOf<String>()
                for (group in groups) {
                    val perms = PermissionHelper.getPermissionsForGroup(group)
                    temp.addAll(perms.toList())
                }
                val result = temp.distinct()
                if (result.isNotEmpty()) {
                    it.launch(result.toTypedArray())
                }
            }

            1 -> {
                val it = second as MutableState<Boolean>
                (first as Context).getSharedPreferences("alletro_permissions", 0)
                    .edit().putBoolean("optional_dismissed", true).apply()
                it.value = true
            }

            2 -> {
                val it = second as Available
                val parent = first as Context
                val release = it.info
                // The direct APK link is preferred, and the release page is used only when apkUrl
                // is null.
                val resolved = release.apkUrl ?: release.pageUrl
                openUrl(parent, resolved)
            }

            3 -> {
                val scope = second as CoroutineScope
                // The scan object is itself the coroutine body, so it runs within the lifetime of
                // the caller's scope.
                val endpointCache = CompanionScanCoroutine(
                    first as Context,
                    null
                )
                scope.launch(block = endpointCache)
            }

            4 -> {
                val it = second as MutableState<String>
                val text = first as List<String>
                // Sets a status message that includes the number of log lines copied.
                val count = text.size
                it.value = "\u5df2\u590d\u5236 $count \u884c\u65E5\u5FD7"
            }

            5 -> {
                val context = first as Context
                // NotInstalled and NotRunning only open or start the manager and never run the
                // callback. NotGranted wraps the callback in a TaskCallback for the permission
                // request. Ready runs the callback immediately.
                when (ShizukuTools.getStatus(context)) {
                    ShizukuPhase.NotInstalled -> {
                        ShizukuTools.openDownloadPage(context)
                    }

                    ShizukuPhase.NotGranted -> {
                        val callback = second as () -> Any?
                        ShizukuTools.requestPermission2(TaskCallback(0, callback))
                    }

                    ShizukuPhase.NotRunning -> {
                        ShizukuTools.startManager(context)
                    }

                    ShizukuPhase.Ready -> {
                        val it = second as () -> Any?
                        it.invoke()
                    }
                }
            }

            6 -> {
                val it = second as String
                val toast = first as (String) -> Unit
                // Passes the string unchanged to the supplied toast function.
                toast.invoke(it)
            }

            7 -> {
                val it = second as ActivityResultLauncher<Array<String>>
                // Does the same as kind 0, but on a caller-supplied list of groups instead of
                // querying the missing ones.
                val missing = first as List<PermissionEntry>
                val result = arrayListOf<String>()
                for (group in missing) {
                    val perms = PermissionHelper.getPermissionsForGroup(group)
                    result.addAll(perms.toList())
                }
                val distinct = result.distinct()
                if (distinct.isNotEmpty()) {
                    it.launch(distinct.toTypedArray())
                }
            }

            8 -> {
                val it = second as String
                val zip = first as EngineEventListener
                // This is one of the few branches whose return value is the dispatched result
                // instead of Unit.
                return zip.dispatchPipeline(it)
            }

            9 -> {
                val transportManager = second as EndpointCache
                // getAndSet(null) consumes the pending endpoint, so each pending value is returned
                // at most once.
                val hostPort = SessionManager.pending.getAndSet(null)
                val endpoint2 = first as CarPlayCtrlServer?

                val remoteEndpoint = endpoint2?.tokenHolder?.get()
                var endpoint: HostPort?
                if (remoteEndpoint != null) {
                    val host = remoteEndpoint.host

                    // The comparison is by reference. Only a new object instance counts as a fresh
                    // invitation, and an equal but distinct object also counts. lastEndpoint is
                    // updated even when a pending value ends up winning below.
                    val hit = remoteEndpoint !== transportManager.lastEndpoint
                    if (hit) {
                        transportManager.lastEndpoint = remoteEndpoint
                        // A host already in hosts keeps its recorded port. Otherwise defaultPort
                        // is used.
                        endpoint = transportManager.hosts[host] ?: HostPort(host, transportManager.defaultPort)
                    } else {
                        endpoint = null
                    }
                }  else {
                    endpoint = null
                }
                // The pending endpoint takes priority and is stored under its host for later
                // lookups. For example, with nothing pending and a new token for host "h" that is
                // missing from hosts, the result is [HostPort("h", defaultPort)]. A repeated token
                // yields an empty list.
                return if (hostPort != null) {
                    val textView = "ENDPOINT: \u672C\u8F6E iAP2 \u66F4\u65B0 \u2192 $hostPort"
                    SessionManager.logDebug(textView)
                    transportManager.hosts[hostPort.host] = hostPort
                    listOf(hostPort)
                } else {
                    if (endpoint != null) {
                        val textView = "ENDPOINT: \u65B0 ctrl \u9080\u8BF7 \u2192 $endpoint\uFF08\u540C\u5730\u5740\u4FDD\u7559\u660E\u786E\u7AEF\u53E3\uFF09"
                        SessionManager.logDebug(textView)
                        listOf(endpoint)
                    } else {
                        listOf()
                    }
                }
            }

            10 -> {
                val context = first as Context
                val endpointRef = second as Ref.ObjectRef<String>
                var endpointDeviceId = endpointRef.element
                val className = ComponentName(
                    "com.miui.carlink",
                    "com.miui.carlink.castfwk.usb.CarlifeAdbActivity"
                )
                // On success the ref's text gets a fixed note appended. On failure the exception
                // is caught and the note records its simple class name.
                val endpointDevice = runCatching {
                    context.startActivity(Intent().setComponent(className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    "\uFF1BstartActivity(com.miui.carlink/com.miui.carlink.castfwk.usb.CarlifeAdbActivity) \u5DF2\u8C03\u7528"
                }.getOrElse { error ->
                    "\uFF1BstartActivity(com.miui.carlink/com.miui.carlink.castfwk.usb.CarlifeAdbActivity) \u5931\u8D25 ${error.javaClass.simpleName}"
                }
                endpointRef.element = endpointDeviceId + endpointDevice
            }

            11 -> {
                val endpoint2: CarPlayEndpoint = second as CarPlayEndpoint
                val endpointRef = first as AtomicReference<CarPlayEndpoint>
                val remoteEndpoint = endpointRef.get()

                // The stored identifier is reused only when both ssid and passphrase match the new
                // endpoint. A mismatch, an empty reference or a null stored identifier falls back
                // to the new endpoint's deviceIdentifier.
                val matched = if (remoteEndpoint != null &&
                    remoteEndpoint.ssid == endpoint2.ssid &&
                    remoteEndpoint.passphrase == endpoint2.passphrase
                ) remoteEndpoint else null
                val ref = matched?.deviceIdentifier
                return ref ?: endpoint2.deviceIdentifier
            }

            12 -> {
                // Returns true only when the session's acceptor is ready and the registration is
                // active. A null session gives false.
                return if ((first as TransportManager).session?.isAcceptorReady() == true) {
                    val endpointState = (second as CarPlayCtrlServer).registrationState.active
                    endpointState
                } else false
            }

            13 -> {
                val it = second as String
                val iap2ControllerTimeoutTask = first as DiscoverableController
                iap2ControllerTimeoutTask.endWindow(it)
            }

            14 -> {
                val it = second as String
                val carwith = first as HudLinkSession
                if (carwith.isAlive() && carwith.bound) {
                    // Nothing is sent unless the session is alive and bound. A null from
                    // nextGuidance also sends nothing.
                    carwith.gate.nextGuidance(SystemClock.elapsedRealtime(), it)?.let { carwith.handleEnvelope(it) }
                }
            }

            15 -> {
                val it = second as IBinder
                val hud = first as HudLinkSession
                if (!hud.isAlive()) {
                    return Unit
                }
                try {
                    // A wrong descriptor makes check() throw IllegalStateException, which the
                    // outer catch turns into an AuthFailureTask with code 2.
                    check(it.interfaceDescriptor == "com.amap.linksdk.aidldefine.ILinkSdkControl")
                    // Transaction 1 authenticates. The reply parcel is recycled in finally even
                    // when parsing fails. An empty reply becomes "", which JSONObject rejects, so
                    // that path also ends in the catch.
                    val registrationResult = hud.owner.transactChecked(it, 1) { parcel -> parcel.writeString("") }.let { parcel ->
                        try {
                            JSONObject(parcel.readString().orEmpty())
                        } finally {
                            parcel.recycle()
                        }
                    }
                    val ok = registrationResult.optString("status") == "success"
                    hud.owner.log("authenticate=${if (ok) "success" else "not-success"}; token not logged")
                    // Each binder call can block, so liveness is rechecked after it before any
                    // state changes.
                    if (!hud.isAlive()) {
                        return Unit
                    }
                    if (!ok) {
                        // Code 1 marks a rejected authentication. Code 2, below, marks a thrown
                        // exception.
                        HudLinkHost.mainHandler.post(AuthFailureTask(hud.owner, hud, 1))
                        return Unit
                    }
                    hud.connected = true
                    // Transaction 3 registers the package, and a nonzero int in the reply means it
                    // was accepted.
                    val registered = hud.owner.transactChecked(it, 3) { p -> p.writeString(hud.pkg) }.let { p ->
                        try {
                            p.readInt() != 0
                        } finally {
                            p.recycle()
                        }
                    }
                    if (!hud.isAlive()) {
                        if (registered) {
                            // If the session detached after a successful registration, transaction
                            // 4 tries to undo it, and any error from that call is ignored.
                            runCatching { hud.owner.transactChecked(it, 4) { p -> p.writeString(hud.pkg) }.recycle() }
                        }
                        return Unit
                    }
                    hud.bound = registered
                    hud.owner.log("registered=$registered; awaiting actual guidance, registration is not HUD output")
                    // Registration state is set here, and the outcome is reported on the main
                    // handler before any guidance query is sent.
                    HudLinkHost.mainHandler.post(RegistrationResultTask(hud, registered, hud.owner))
                    var token = registrationResult.optJSONObject("data")?.optString("token").orEmpty()

                    // Queries need both a successful registration and a non-empty token from the
                    // authentication reply.
                    if (!registered || !(token.isNotEmpty())) {
                        return Unit
                    }
                    // Commands are sent in the order 7, then 5.
                    for (cmd in listOf(7, 5)) {
                        // 循环内断链守卫：register 期间 detach 须立刻停，不继续 IPC。
                        if (!hud.isAlive()) return Unit
                        // For a non-negative nanoTime the remainder falls in 0..899999, so
                        // requestId falls in 100000..999999. For example, a remainder of 123 gives
                        // 100123.
                        val request = JSONObject().put("cmd", cmd).put("requestId", 100_000 + (System.nanoTime() % 900_000).toInt()).put("token", token).put("sessionId", "alletro-${hud.sessionId}")
                        // Each query has its own runCatching, so a failing command does not stop
                        // the next one. Only status and errorCode are logged, never the token.
                        runCatching {
                            hud.owner.transactChecked(it, 2) { parcel -> parcel.writeString(request.toString()) }.let { p ->
                                try {
                                    val response = JSONObject(p.readString().orEmpty())
                                    hud.owner.log("guidance query cmd=$cmd status=${response.optString("status")} error=${response.optInt("errorCode", 0)}; token not logged")
                                } finally {
                                    p.recycle()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Only the exception's class name is logged, so reply contents stay out of the
                    // log.
                    hud.owner.log("registration error=${e.javaClass.simpleName}")
                    HudLinkHost.mainHandler.post(AuthFailureTask(hud.owner, hud, 2))
                }
            }

            16 -> {
                val network = first as (SavedNetwork, Boolean) -> Unit
                val savedNetwork = second as SavedNetwork
                // Invokes the supplied handler with the saved network and true.
                network.invoke(savedNetwork, true)
            }

            17 -> {
                val localOnlyConnectionFailureListener = second as WifiManager.LocalOnlyConnectionFailureListener
                val wifiManager = first as WifiManager
                // The listener must be a FailureReporter, or the cast throws before removal.
                val listener = localOnlyConnectionFailureListener as FailureReporter
                wifiManager.removeLocalOnlyConnectionFailureListener(listener)
            }

            else -> {
                val it = second as WifiNetworkCallback
                val wifiJoiner = first as WifiJoiner
                val networkSlot = wifiJoiner.networkSlot
                // True only when this exact callback instance is the one the slot currently holds.
                return networkSlot.currentCallback() === it
            }
        }
        return Unit
    }
}
