/*
 * A Runnable that chooses one of four jobs by its integer kind and casts target to the type that
 * job needs. Kind 9 completes a pairing request with a fixed timeout message. Kind 10 re-renders
 * an EGL surface when a frame is waiting and its size has changed. Kind 13 prefetches a
 * transport's local MAC. Any other kind runs a Wi-Fi iAP2 pump that feeds queued input to the
 * transport, sends its split output to the native core, reports phase and readiness, and resets
 * native state when it ends.
 */
package app.task

import app.bluetooth2.CompanionHelper
import app.iap2.GlobalLock
import app.iap2.TransportManager
import app.iap2.ValueFormatter
import app.iap2.WifiIapSession
import app.session.EglVideoSurface
import app.pairing.PairingRequest
import app.util.splitWifiIap2Output
import io.github.alletro.core.RustCoreBridge
import io.github.alletro.session.SessionManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * target must match the type that kind expects; a mismatched cast throws ClassCastException from
 * run.
 */
class DispatchTask(val kind: Int, val target: Any) : Runnable {

    private fun notifyIfChanged() {
        val eglSurface = target as EglVideoSurface
        // Holding the surface's monitor makes the flag and size checks and the render atomic with
        // respect to other code that locks the same surface.
        synchronized(eglSurface) {
            if (eglSurface.frameAvailable && eglSurface.targetSize != eglSurface.lastSize) {
                eglSurface.render(false)
            }
        }
    }

    override fun run() {
        when (kind) {
            9 -> {
                target as PairingRequest
                CompanionHelper.completeRequest(target, "增强发现授权超时，请确认车机蓝牙已开启后重试")
            }
            10 -> {
                notifyIfChanged()
            }
            13 -> {
                target as TransportManager
                val compo = kotlin.runCatching {
                    // runBlocking blocks this thread until the suspend call ends, and runCatching
                    // turns any thrown failure into a value, so a failure only produces the log
                    // line below.
                    runBlocking { target.prefetchLocalMac() }
                }.exceptionOrNull()
                if (compo != null) {
                    target.onLog.invoke("IAP2: 手机身份预解析未完成，握手时将重新解析")
                }
            }
            else -> {
                val wifiIapSession = target as WifiIapSession
                var itemCount = 0L
                var itemByteCount = 0L
                var announcedReady = false
                var currentPhase = ""
                try {
                    while (!wifiIapSession.stopped && !wifiIapSession.transport.failed) {
                        // With the 20 ms timeout, an empty queue yields null, which takes the
                        // drainOutput branch, so pending output is flushed roughly every 20 ms
                        // even with no peer input.
                        val resultList = wifiIapSession.queue.poll(20, TimeUnit.MILLISECONDS)
                        // Monotonic milliseconds, for example 3_500_000_000 ns becomes 3500.
                        val nowMillis = System.nanoTime() / 1000_000L

                        val framesMade = if (resultList == null) {
                            wifiIapSession.transport.drainOutput(nowMillis)
                        } else {
                            wifiIapSession.transport.feedPeerBytes(resultList, nowMillis)
                        }
                        val newPhase = wifiIapSession.transport.phaseState()
                        // The phase is pushed only when it changes, so the native side and the log
                        // see each transition once.
                        if (newPhase != currentPhase) {
                            currentPhase = newPhase
                            RustCoreBridge.nativeSetWifiIap2Phase(wifiIapSession.sessionId, currentPhase)
                            SessionManager.log("WIFI-IAP#${wifiIapSession.sessionId}: phase=$currentPhase")
                        }
                        val splitCommands = splitWifiIap2Output(framesMade)
                        if (splitCommands.size > 1) {
                            SessionManager.log("WIFI-IAP#${wifiIapSession.sessionId}: split output into ${splitCommands.size} commands bytes=${splitCommands.joinToString { ValueFormatter(5)(it).toString() }}")
                        }
                        val broken = if (splitCommands.isEmpty()) {
                            false
                        } else {
                            var hasError = false
                            // Sending stops at the first rejected command. With three commands and
                            // a failed second one, only the first is counted and the third is
                            // never sent.
                            for (sentSuccessfully in splitCommands) {
                                val nativeCall = RustCoreBridge.nativeSendIap2(wifiIapSession.sessionId, sentSuccessfully)
                                if (nativeCall) {
                                    itemCount += 1L
                                    itemByteCount += sentSuccessfully.size.toLong()
                                }

                                if (!nativeCall) {
                                    hasError = true
                                    break
                                }
                            }
                            hasError
                        }
                        if (broken) {
                            SessionManager.log("WIFI-IAP#${wifiIapSession.sessionId}: transport closed or output queue full")
                            break
                        } else if (wifiIapSession.transport.isReady() && !announcedReady) {
                            RustCoreBridge.nativeMarkWifiIap2Ready(wifiIapSession.sessionId, true)
                            announcedReady = true
                        }
                    }
                } catch (e: InterruptedException) {
                    // Interrupted: stop without logging.
                } catch (e: Exception) {
                    SessionManager.log("WIFI-IAP#${wifiIapSession.sessionId}: ${e.javaClass.simpleName}: ${e.message}")
                } finally {
                    // Cleanup runs on every exit path. The global lock is cleared only if it still
                    // points at this session. Pending input is logged before the queue is cleared,
                    // and the final phase is FAILED when the transport failed and STOPPED
                    // otherwise.
                    wifiIapSession.stopped = true
                    GlobalLock.clearIfCurrent(wifiIapSession)
                    SessionManager.log("WIFI-IAP#${wifiIapSession.sessionId}: END ${wifiIapSession.transport.describePhase()} native_queued_frames=$itemCount native_queued_bytes=$itemByteCount input_pending=${wifiIapSession.queue.size}")
                    RustCoreBridge.nativeMarkWifiIap2Ready(wifiIapSession.sessionId, false)
                    RustCoreBridge.nativeSetWifiIap2Phase(wifiIapSession.sessionId, if (wifiIapSession.transport.failed) "FAILED" else "STOPPED")
                    wifiIapSession.queue.clear()
                }
            }
        }
    }
}
