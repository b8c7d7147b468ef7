/*
 * Runs one of three actions on target, chosen by mode: 0 passes the flag to a MapHomeOverlay's
 * peek, 1 switches an EglVideoSurface on or off, and any other value starts one bind attempt to an
 * external navigation service for a HudLinkManager. The bind path counts attempts in the manager's
 * connectionState under its lock, stamps a new HudLinkSession with the next sequence value and
 * stores it as the manager's session. If the bind succeeds, a 10-second timeout is posted; if not,
 * scheduleRebind takes over. A target whose type doesn't match mode throws ClassCastException.
 */
package io.github.alletro.carui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process
import app.navigation.HudLinkHost
import app.navigation.HudLinkManager
import app.navigation.HudLinkSession
import app.session.EglVideoSurface

// Shared runnable; mode selects which task runs.
class MapLinkTask(
    private val mode: Int,
    private val target: Any,
    private val enabled: Boolean,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> (target as MapHomeOverlay).peek(enabled)
            1 -> {
                val videoSurface = target as EglVideoSurface
                synchronized(videoSurface) {
                    // Changes nothing without an output surface or when the flag already matches;
                    // a frame is redrawn only while rendering.
                    if (videoSurface.outputSurface != null && videoSurface.enabled != enabled) {
                        videoSurface.enabled = enabled
                        if (videoSurface.rendering) videoSurface.render(false)
                    }
                }
            }
            else -> {
                val manager = target as HudLinkManager
                // Skipping when a session exists keeps at most one attempt in flight.
                if (manager.destroyed || manager.session != null) return
                // Drops any queued rebind so it can't start a second attempt after this one.
                HudLinkHost.mainHandler.removeCallbacks(manager.rebindRunnable)
                if (enabled) synchronized(manager.connectionState) {
                    // enabled true restarts the retry count unless an attempt is pending, so
                    // retries at 8 drop to 0 and binding can resume.
                    if (!manager.connectionState.pending) manager.connectionState.retries = 0
                }
                val generation = synchronized(manager.connectionState) {
                    // Null stops the attempt; otherwise retries rises by one and the incremented
                    // sequence becomes the generation, e.g. sequence 4 gives 5.
                    if (manager.connectionState.pending ||
                        manager.connectionState.retries >= 8
                    ) null else {
                        manager.connectionState.retries++
                        ++manager.connectionState.sequence
                    }
                }
                if (generation == null) {
                    HudLinkManager.log(
                        "binding stopped after 8 failures; " +
                            "check map startup/关联启动 permission"
                    )
                    return
                }
                if (manager.hostUid < 0) {
                    HudLinkManager.log("map not installed")
                    return
                }
                if (manager.callbackCount == 0) runCatching { manager.captureFile.delete() }
                val next = HudLinkSession(manager, generation)
                manager.session = next
                val intent = Intent("com.autonavi.minimap.service.NAVIGATION_SERVICE").setComponent(
                    ComponentName("com.autonavi.minimap", "com.amap.bundle.wearable.connect.glass.AmapLinkService")
                )
                // An exception from bindService is logged and counts as not bound.
                next.serviceBound = runCatching {
                    manager.context.bindService(intent, next.serviceConnection, Context.BIND_AUTO_CREATE)
                }.onFailure {
                    HudLinkManager.log("bind error=${it.javaClass.simpleName}")
                }.getOrDefault(false)
                HudLinkManager.log(
                    "bind=${next.serviceBound} attempt=${manager.connectionState.retries} ownUid=${Process.myUid()}"
                )
                if (next.serviceBound) {
                    HudLinkHost.mainHandler.postDelayed(next.timeoutTask, 10_000L)
                } else {
                    manager.scheduleRebind(next, "not accepted; waiting for map/关联启动 permission")
                }
            }
        }
    }
}
