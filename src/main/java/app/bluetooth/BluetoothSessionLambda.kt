/*
 * Runs one of nine behaviours picked by the integer code fixed at construction. The two untyped
 * slots carry that behaviour's captured values, and the single argument of invoke carries the
 * per-call input. Codes 0, 1 and 3 work on the receiver passed in, 2 stores the auto-connect
 * setting, and 4 publishes a transport's endpoint into SessionManager. Code 5 and the fallback
 * throttle IOException logging, 6 closes a stale socket, and 7 decides whether a Bluetooth device
 * offers iAP2. Every code returns Unit except 7, which returns a Boolean, and each branch's casts
 * throw ClassCastException if the slots do not match its code.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import app.iap2.BluetoothIap2Service
import app.iap2.BluetoothMarkerServer
import app.iap2.CarPlayEndpoint
import app.iap2.DeviceMatchReceiver
import app.iap2.SdpCacheEntry
import app.iap2.TransportManager
import app.prefs.SettingsStore
import app.theme.AppColorTokens
import io.github.alletro.session.EndpointOperator
import io.github.alletro.session.SessionManager
import io.github.alletro.session.StampedEndpointOperator
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Callback shared by the Bluetooth session code and its UI; [switching] selects
 * which behaviour [invoke] runs and how [first] and [second] are read.
 */
class BluetoothSessionLambda : S1.c_2 {
    val switching: Int
    val first: Any?
    val second: Any?

    constructor(first: Any?, switching: Int, second: Any?) {
        this.switching = switching
        this.first = first
        this.second = second
    }

    /**
     * Fixes code 6, putting the address in first and the service in second to match the casts in
     * that branch.
     */
    constructor(service: BluetoothIap2Service, address: String) {
        this.switching = 6
        this.second = service
        this.first = address
    }

    override fun invoke(value: Any?): Any {
        return when (switching) {
            0 -> {
                val semantics = value as z0.i_2
                val brandId = first as String
                // Brand ids other than "generic" and "desktop" get a label built from the id
                // itself, while those two fall back to the string held in second.
                z0.r_2.d(
                    semantics,
                    if (brandId != "generic" && brandId != "desktop") "$brandId 品牌标识" else second as String
                )
                Unit
            }

            1 -> {
                val scope = value as d0.d_2
                val strokePx = scope.N(3.5f)
                val gradient = b0.S_2(9205357640488583168L, first as List<b0.s_2>)
                val topLeft = M0.n_2.h(strokePx, strokePx)
                val width = a0.f_2.d(scope.c())
                // topLeft is offset by strokePx and each dimension shrinks by twice that; with
                // strokePx 7 and a width of 100, topLeft is (7,7) and the width passed on is 86.
                val inset = 2 * strokePx
                val arcSize = M0.n_2.i(width - inset, a0.f_2.b(scope.c()) - inset)
                val stroke = d0.h_2(strokePx, 0.0f, 1, 0, 26)
                // The angle argument comes from the current value held in second, converted to
                // Float.
                scope.Z(gradient, topLeft, arcSize, ((second as I.e1_2<*>).value as Number).toFloat(), stroke, null, 3)
                Unit
            }

            2 -> {
                val enabled = value as Boolean
                SessionManager.setAutoConnectOnBt(first as Context, enabled)
                // The setting is read back instead of echoing enabled, so the state in second
                // shows what SettingsStore actually holds after the call.
                val autoConnect = SettingsStore.isAutoConnectOnBt()
                (second as I.h0_2<Any?>).value = autoConnect
                Unit
            }

            3 -> {
                val scope = value as d0.d_2
                d0.d_2.C(scope, first as b0.o_2, 0L, 0L, 0.0f, null, 126)
                val colors = second as AppColorTokens
                if (colors.glowEnabled) {
                    // Two soft radial glows fading to transparent.
                    val primary = b0.s_2.c(0.1f, colors.glowPrimary)
                    val transparent = b0.s_2.f
                    d0.d_2.C(
                        scope,
                        G0.a_2.n(
                            listOf(b0.s_2(primary), b0.s_2(transparent)),
                            M0.n_2.h(a0.f_2.d(scope.c()) * 0.92f, -a0.f_2.b(scope.c()) * 0.05f),
                            a0.f_2.d(scope.c()) * 0.85f
                        ),
                        0L, 0L, 0.0f, null, 126
                    )
                    // The second glow uses 0.13 instead of 0.1 and is centred at (-0.1, 1.05)
                    // times width and height, beyond the lower-left corner, opposite the first
                    // near the top right.
                    val secondary = b0.s_2.c(0.13f, colors.glowSecondary)
                    d0.d_2.C(
                        scope,
                        G0.a_2.n(
                            listOf(b0.s_2(secondary), b0.s_2(transparent)),
                            M0.n_2.h(-a0.f_2.d(scope.c()) * 0.1f, a0.f_2.b(scope.c()) * 1.05f),
                            a0.f_2.d(scope.c()) * 0.95f
                        ),
                        0L, 0L, 0.0f, null, 126
                    )
                }
                Unit
            }

            4 -> {
                val transport = first as TransportManager
                val context = second as Context
                val endpoint = value as CarPlayEndpoint
                // Only the transport that is still current may publish its endpoint.
                if (SessionManager.currentTransport === transport) {
                    // The plain reference is updated first, then the stamped one pairs the same
                    // endpoint with the sessionStamp read at this moment.
                    SessionManager.endpointRef.updateAndGet(EndpointOperator(endpoint, 0))
                    val stamp = SessionManager.sessionStamp
                    SessionManager.stampedEndpointRef.updateAndGet(StampedEndpointOperator(stamp, endpoint))
                    // With auto-connect on, a session starts at once under the "standby-iap2"
                    // reason.
                    if (SettingsStore.isAutoConnectOnBt()) {
                        SessionManager.startSession(context, "standby-iap2", 4)
                    }
                }
                Unit
            }

            5 -> {
                val e: Throwable = value as IOException
                val now = SystemClock.elapsedRealtime()
                val server = first as BluetoothMarkerServer
                val last = server.lastErrorAt
                // Log the failure at most once every 30 s.
                if (last == null || now - last >= 30000L) {
                    val text = "BT-MARKER: " + e.message + "；保留主 iAP2 监听，5s 后重试"
                    (second as S1.c_2).invoke(text)
                    // The mark only moves when a message is sent, so with the last at 10000 ms an
                    // error at 35000 is dropped and one at 40000 is sent and becomes the new mark.
                    server.lastErrorAt = now
                }
                Unit
            }

            6 -> {
                val socket = value as BluetoothSocket
                // A close failure is swallowed so the log line below is still written.
                runCatching { socket.close() }
                (second as BluetoothIap2Service).log
                    .invoke("BT: ACL 断开，已清理 " + (first as String) + " 的旧 RFCOMM")
                Unit
            }

            7 -> {
                val address = value as String
                // getValue throws if the address is missing from the map, and !! throws if it maps
                // to null.
                val device = (first as Map<String, BluetoothDevice?>).getValue(address)!!
                val service = second as BluetoothIap2Service
                val context = service.context
                val revisions = service.revisionState
                val revision = revisions.currentRevision()
                val supported: Boolean
                // Without a current revision the device counts as unsupported and nothing is
                // cached.
                if (revision == null) {
                    supported = false
                } else {
                    val generation = service.scanGeneration.get()
                    val cache = service.candidates
                    // A cached SDP result is only valid for the current scan generation.
                    val entry = cache[device.address]?.takeIf { it.generation == generation }
                    if (entry != null) {
                        supported = entry.supported
                    } else if (BluetoothIap2Service.hasIap2Service(device)) {
                        cache[device.address] = SdpCacheEntry(generation, true)
                        supported = true
                    } else {
                        val latch = CountDownLatch(1)
                        val receiver = DeviceMatchReceiver(device, latch)
                        // If captureStrict fails for this revision, the query is skipped and the
                        // false result is not cached, so a later call can try again.
                        if (!revisions.captureStrict(revision)) {
                            supported = false
                        } else {
                            val fetched = runCatching {
                                val filter = IntentFilter("android.bluetooth.device.action.UUID")
                                if (Build.VERSION.SDK_INT >= 33) {
                                    // From API 33 the receiver is registered with an explicit
                                    // flags argument; older releases use the two-argument form.
                                    context.registerReceiver(receiver, filter, 2)
                                } else {
                                    context.registerReceiver(receiver, filter)
                                }
                                // captureStrict is checked again after registering, and the query
                                // starts only if it still holds; an exception in either step
                                // leaves fetched as a failure.
                                if (revisions.captureStrict(revision)) device.fetchUuidsWithSdp() else false
                            }
                            // The wait happens only when the query started, and lasts at most 2500
                            // ms for the receiver holding the latch.
                            if (fetched.getOrDefault(false)) {
                                try {
                                    latch.await(2500L, TimeUnit.MILLISECONDS)
                                } catch (e: InterruptedException) {
                                    // Restores the interrupt flag so callers can still see the
                                    // interruption.
                                    Thread.currentThread().interrupt()
                                }
                            }
                            // Runs after success, timeout or failure alike, so the receiver is not
                            // left registered past this call; an unregister error is ignored.
                            runCatching { context.unregisterReceiver(receiver) }
                            // Services are re-read whether the latch fired or timed out, and that
                            // result, true or false, is cached for the generation.
                            val found = BluetoothIap2Service.hasIap2Service(device)
                            cache[device.address] = SdpCacheEntry(generation, found)
                            supported = found
                        }
                    }
                }
                // add returns true only the first time an address is seen, so the skip message is
                // logged once per device.
                if (!supported && service.observedDevices.add(address)) {
                    val name = try {
                        device.name
                    } catch (se: SecurityException) {
                        null
                    }
                    val label = name ?: address
                    service.log.invoke("BT-C: 跳过「" + label + "」（未发现 iAP2 服务——非 CarPlay 设备，保持其音频连接）")
                }
                supported
            }

            else -> {
                val e: Throwable = value as IOException
                val now = SystemClock.elapsedRealtime()
                // The ObjectRef is shared with the caller, so the last-logged time outlives this
                // call; it holds elapsed milliseconds as a Number, or null before the first log.
                val lastLogged = first as Ref.ObjectRef<Any?>
                val last = lastLogged.element
                // Log the failure at most once every 30 s.
                if (last == null || now - (last as Number).toLong() >= 30000L) {
                    (second as BluetoothIap2Service).log
                        .invoke("BT: 监听失效/注册失败：" + e.message + "；保留会话任务，1s 后重新注册")
                    // Only logged errors move the mark, giving the same 30 s spacing as code 5.
                    lastLogged.element = now
                }
                Unit
            }
        }
    }
}
